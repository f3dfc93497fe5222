package com.gartalin.peacock.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gartalin.libs.ShadowProtect;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.wmtdbservice.WmtDbService;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The shared helper of the gallery's tests: MainGallery behind the protection check (the test
 * shadow passes it), the media database service stand-in, and videos made with jcodec under the
 * device roots, which are removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class, instrumentedPackages = "com.gartalin.libs", qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryTestBase {
    protected WmtDbService service;
    protected ActivityController<MainGallery> controller;
    protected MainGallery gallery;

    @Before
    public void cleanDevices() {
        removeDevices();
        ReflectionHelpers.setStaticField(SysManager.class, "sEnvCustomizeDirSelectDW", -1);
    }

    @After
    public void tearDown() throws Exception {
        close();
        if (service != null)
            service.close();
        removeDevices();
        System.clearProperty("uboot.video_ui_dir_select");
        System.clearProperty("uboot.enable_gome_theme");
    }

    private static void removeDevices() {
        for (int dev = 0; dev < 3; dev++)
            delete(new File(StorageDevice.getDevRootPath(dev)));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        f.delete();
    }

    /** A video of 64x48 pixels, seconds long, with padKb KB of padding after it. */
    protected static File video(String path, int seconds, int padKb) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(f, 2);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        for (int i = 0; i < seconds * 2; i++)
            encoder.encodeImage(image);
        encoder.finish();
        if (padKb > 0) {
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write(ByteBuffer.allocate(padKb * 1024).putInt(padKb * 1024).put("free".getBytes()).array());
            }
        }
        return f;
    }

    protected void startService() throws IOException {
        service = new WmtDbService();
        service.start();
    }

    protected MainGallery launch(Intent intent) {
        controller = Robolectric.buildActivity(MainGallery.class, intent).setup();
        gallery = controller.get();
        return gallery;
    }

    /** Launches without extras and waits for the list to hold count files. */
    protected MainGallery launchAndList(int count) throws InterruptedException {
        launch(null);
        waitForCount(count);
        return gallery;
    }

    protected void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    /** Runs the main looper until cond holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected void waitForCount(int count) throws InterruptedException {
        waitFor(count + " files listed", () -> gallery.mFileList.isReady() && gallery.getCount() == count);
    }

    /** The names of the files that the grid shows, in order. */
    protected List<String> listed() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < gallery.getCount(); i++)
            names.add(gallery.mFileList.getFileName(i));
        return names;
    }
}
