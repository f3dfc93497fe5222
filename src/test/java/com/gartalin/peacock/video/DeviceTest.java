/*
 * Covers MainGallery's storage device switch, database refresh and about dialog, and settings kept
 * across launches. It also covers the toasts for database and media broadcasts, and finishing on
 * pause when a system property is set. Devices are chosen through the storage dialog. Each test
 * then waits for the list to settle before checking it.
 */
package com.gartalin.peacock.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends GalleryTestBase {
    /**
     * Picks device dev in the storage dialog and confirms. It then runs main-looper tasks one at a
     * time, at most 9, until the progress bar shows, so the caller sees the loading state before
     * the list arrives.
     */
    private void chooseDevice(int dev) {
        gallery.mBtnStorage.performClick();
        shadowOf(dialog()).clickOnItem(dev);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 9 && gallery.mProgressBar.getVisibility() != View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void storageDialogSwitchesToTheSdCard() throws Exception {
        video("/LocalDisk/V/a.mp4", 1, 0);
        video("/sdcard/V/s1.mp4", 1, 0);
        video("/sdcard/V/s2.mp4", 1, 0);
        startService();
        launchAndList(1);
        chooseDevice(1);
        assertEquals(View.VISIBLE, gallery.mProgressBar.getVisibility());
        // The storage button's first pixel turns orange after switching to device 1.
        assertEquals(Color.rgb(220, 120, 20), color(gallery.mBtnStorage));
        waitForCount(2);
        assertEquals(asList("s1.mp4", "s2.mp4"), listed());
        assertEquals(View.GONE, gallery.mProgressBar.getVisibility());
    }

    @Test
    public void refreshRebuildsTheDatabase() throws Exception {
        video("/LocalDisk/V/a.mp4", 1, 0);
        startService();
        launchAndList(1);
        video("/LocalDisk/V/b.mp4", 1, 0);
        // b.mp4 is created after the first listing, so the count reaches 2 only after menu item
        // 1007 has rebuilt the database.
        shadowOf(gallery).clickMenuItem(1007);
        waitForCount(2);
    }

    @Test
    public void aboutShowsNameAndVersions() throws Exception {
        video("/LocalDisk/V/a.mp4", 1, 0);
        startService();
        launchAndList(1);
        shadowOf(gallery).clickMenuItem(1010);
        TextView message = dialog().findViewById(R.id.message);
        assertEquals("Video Gallery\nVersion: 1.0\nDatabase version: 1.2.3", message.getText().toString());
    }

    @Test
    public void settingsComeBackOnTheNextStart() throws Exception {
        // Turns on the folder-select button. The 150 KB padding makes every video except small.mp4
        // larger.
        System.setProperty("uboot.video_ui_dir_select", "1");
        video("/LocalDisk/Movies/m.mp4", 1, 150);
        video("/LocalDisk/Other/o.mp4", 1, 150);
        video("/sdcard/A/a.mp4", 1, 150);
        video("/sdcard/B/b.mp4", 1, 150);
        video("/sdcard/B/small.mp4", 1, 0);
        startService();
        launchAndList(2);
        gallery.mBtnDirSelect.performClick();
        // Entry 1 of the folder-select dialog is chosen while on device 0. After the switch back
        // further down, it still limits /LocalDisk to m.mp4.
        shadowOf(dialog()).clickOnItem(1);
        chooseDevice(1);
        waitForCount(3);
        shadowOf(gallery).clickMenuItem(1005);
        shadowOf(gallery).clickMenuItem(1006);
        prepared(4);
        // Unticks /B in the folder filter, leaving only a.mp4.
        shadowOf(dialog()).clickOnItem(2);
        ok();
        assertEquals(asList("a.mp4"), listed());
        close();

        // The new launch restores the device, the small-file setting and the folder filter, as the
        // listing and the menu title show.
        launchAndList(1);
        assertEquals(asList("a.mp4"), listed());
        assertEquals(gallery.getString(R.string.cancel_filter_small), menuItem(1005).getTitle());
        chooseDevice(0);
        waitForCount(1);
        assertEquals(asList("m.mp4"), listed());
    }

    /**
     * Returns the text of the toast shown for the broadcast, or null when none was shown, because
     * the toasts are reset first.
     */
    private String toastAfter(String action) {
        ShadowToast.reset();
        gallery.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void databaseAndMediaEventsShowForTheSelectedDevice() throws Exception {
        video("/LocalDisk/V/a.mp4", 1, 0);
        video("/sdcard/V/s.mp4", 1, 0);
        startService();
        launchAndList(1);
        assertTrue(ShadowToast.showedToast(gallery.getString(R.string.wmt_db_connect)));
        // Device 0 is selected, so sync and fill messages for sdcard show nothing.
        assertNull(toastAfter("wmtdb_sync_start:sdcard"));
        assertNull(toastAfter("wmtdb_fill_start:sdcard"));
        assertEquals(gallery.getString(R.string.wmt_db_sync_start), toastAfter("wmtdb_sync_start:LocalDisk"));
        // The database file path passes the filter but shows no toast.
        assertNull(toastAfter("/LocalDisk/~peacock/peacock.db"));
        assertEquals(gallery.getString(R.string.wmt_db_fill_start), toastAfter("wmtdb_fill_start:LocalDisk"));
        assertEquals(View.VISIBLE, gallery.mProgressBar.getVisibility());
        assertEquals(gallery.getString(R.string.wmt_db_fill_end), toastAfter("wmtdb_fill_end:LocalDisk"));
        assertEquals(View.GONE, gallery.mProgressBar.getVisibility());

        chooseDevice(1);
        waitForCount(1);
        // These media events each show a toast on device 1. After bad removal the list is empty
        // and the no-files notice shows.
        assertEquals(gallery.getString(R.string.media_removed), toastAfter(Intent.ACTION_MEDIA_REMOVED));
        assertEquals(gallery.getString(R.string.media_mounted), toastAfter(Intent.ACTION_MEDIA_MOUNTED));
        assertEquals(gallery.getString(R.string.media_bad_removal), toastAfter(Intent.ACTION_MEDIA_BAD_REMOVAL));
        assertEquals(0, gallery.getCount());
        assertEquals(View.VISIBLE, gallery.mFileNotify.getVisibility());
    }

    @Test
    public void pauseUnderTheGomeThemeFinishesWhenTheLauncherIsTheRecentTask() {
        // The launcher is set as the only recent task when the pause happens.
        ActivityManager.RecentTaskInfo launcher = new ActivityManager.RecentTaskInfo();
        launcher.baseIntent = new Intent().setClassName("com.android.launcher", "com.android.launcher.Launcher");
        // The first round leaves the property unset and expects the activity to keep running. The
        // second round sets it and expects the activity to finish on pause.
        for (String flag : new String[] {null, "yes"}) {
            if (flag != null)
                System.setProperty("uboot.enable_gome_theme", flag);
            launch(null);
            shadowOf(gallery.getSystemService(ActivityManager.class)).setRecentTasks(asList(launcher));
            controller.pause();
            assertEquals(flag != null, gallery.isFinishing());
            close();
        }
    }
}
