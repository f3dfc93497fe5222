/*
 * Starts the service before setup() so that it is already listening on its loopback port when
 * MainGallery is created, and the finally block shuts the service down even when setup or the
 * lifecycle calls throw.
 */
package com.gartalin.peacock.video;

import com.gartalin.wmtdbservice.WmtDbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program on this machine: the media database service stand-in and MainGallery in
 * Robolectric, and prints what the activity did. Run by name (README); not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGallery {
    @Test
    public void start() throws Exception {
        WmtDbService service = new WmtDbService();
        service.start();
        try {
            // setup() takes the activity through create, start, resume and visible, so
            // isFinishing() below reflects what those callbacks did.
            ActivityController<MainGallery> controller = Robolectric.buildActivity(MainGallery.class).setup();
            MainGallery gallery = controller.get();
            if (gallery.isFinishing()) {
                System.out.println("MainGallery finished at the protection check.");
            } else {
                System.out.println("MainGallery started and shows " + gallery.getCount() + " videos.");
            }
            // Runs the activity's teardown before the service is closed.
            controller.pause().stop().destroy();
            System.out.println("MainGallery ended.");
        } finally {
            // Frees the listening port and stops the scan worker, so the next run can bind the
            // same port.
            service.close();
        }
    }
}
