/*
 * With no media service started, MainGallery must already be finishing when setup() returns, and
 * pausing, stopping and destroying it afterwards must not throw, since any exception fails the
 * test.
 */
package com.gartalin.peacock.video;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void refusedProtectionCheckFinishesAndEndsWithoutException() {
        ActivityController<MainGallery> controller = Robolectric.buildActivity(MainGallery.class).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
