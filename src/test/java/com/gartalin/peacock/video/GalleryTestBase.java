/*
 * Base class for the MainGallery tests. Each test starts with empty device roots. The class
 * encodes videos into real files with jcodec, starts WmtDbService, launches the activity through
 * Robolectric, and wraps taps, keys, dialogs and menus. waitFor idles the main looper while
 * polling, so work posted by the service or by background decoding can complete. tearDown undoes
 * everything: first the activity, then the service, the files and the system properties.
 */
package com.gartalin.peacock.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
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
import java.util.function.Supplier;

/** MainGallery behind the protection check, the database service stand-in, and videos made under the device roots. */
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
        // This static field keeps its value between tests, so it is set back to -1 before each
        // one.
        ReflectionHelpers.setStaticField(SysManager.class, "sEnvCustomizeDirSelectDW", -1);
    }

    @After
    public void tearDown() throws Exception {
        // The activity is closed before the service it talks to.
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
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        f.delete();
    }

    /** 64x48, orange, with padKb KB of padding. */
    protected static File video(String path, int seconds, int padKb) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        // The encoder runs at two frames per second, so seconds * 2 copies of the same image give
        // the requested length.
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
                // The padding is an MP4 box: a big-endian 4-byte size of padKb * 1024, the type
                // "free", then zeros. With padKb 150 the file grows by 153600 bytes.
                out.write(ByteBuffer.allocate(padKb * 1024).putInt(padKb * 1024).put("free".getBytes()).array());
            }
        }
        return f;
    }

    protected void startService() throws IOException {
        service = new WmtDbService();
        service.start();
    }

    protected void launch(Intent intent) {
        // setup runs the lifecycle through resume, and a null intent gives a plain launch.
        controller = Robolectric.buildActivity(MainGallery.class, intent).setup();
        gallery = controller.get();
    }

    protected void launchAndList(int count) throws InterruptedException {
        launch(null);
        waitForCount(count);
    }

    protected void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Cleared so that a second close does nothing, as happens when tearDown follows a test
        // that closed the activity itself.
        controller = null;
    }

    /** Fails after 20 s. */
    protected static void waitFor(Supplier<String> what, BooleanSupplier cond) throws InterruptedException {
        // The message is built only when the wait fails, so listed() is not evaluated on each
        // poll.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what.get(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the list, after the start's state poll and its answer. */
    protected void waitForCount(int count) throws InterruptedException {
        // Once mTimerGetState is null, a further 300 ms pass before the list itself is checked.
        waitFor(() -> "state poll", () -> gallery.mTimerGetState == null);
        Thread.sleep(300);
        waitFor(() -> count + " files listed, not " + listed(), () -> gallery.mFileList.isReady() && gallery.getCount() == count);
    }

    /** Taps an item of the first page: 3 items of 265 a row, centred in 800. */
    protected void tap(int index) {
        // The column is index % 3 and the row index / 3, and the tap lands 100 px into the cell;
        // index 4 gives x 367, y 306.
        float x = 2 + index % 3 * 265 + 100, y = index / 3 * 206 + 100;
        gallery.mGrid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        gallery.mGrid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected void key(int keyCode) {
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Prepares the last dialog as Android does, after creating it (Robolectric prepares it before). */
    protected AlertDialog prepared(int dialogId) {
        gallery.onPrepareDialog(dialogId, dialog());
        return dialog();
    }

    /** 0 play, 1 delete, 2 properties. */
    protected void option(int which) {
        gallery.mBtnOption.performClick();
        shadowOf(dialog()).clickOnItem(which);
        // Idles so the work posted by the choice has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item as the opened menu shows it; null when not offered. */
    protected MenuItem menuItem(int id) {
        RoboMenu menu = new RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);
        // Prepare runs after create on a fresh menu, so titles and visibility reflect the current
        // state.
        gallery.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    protected static int color(ImageView view) {
        // Throws if the drawable is not a BitmapDrawable, and reads only pixel (0, 0).
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    protected List<String> listed() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < gallery.getCount(); i++)
            names.add(gallery.mFileList.getFileName(i));
        return names;
    }
}
