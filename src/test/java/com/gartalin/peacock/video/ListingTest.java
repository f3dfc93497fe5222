/*
 * Checks what MainGallery lists and draws: sorting across folders, the no-files notice, framed
 * thumbnails and their cache, the small-file and folder filters, the folder-select button, and the
 * path and ignore extras. Pixel helpers read the item bitmaps the gallery caches and compare
 * channels with a tolerance.
 */
package com.gartalin.peacock.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class ListingTest extends GalleryTestBase {
    @Test
    public void listsTheVideosOfTwoFoldersByName() throws Exception {
        video("/LocalDisk/Movies/b.mp4", 1, 0);
        video("/LocalDisk/Clips/c.mp4", 1, 0);
        video("/LocalDisk/Clips/a.mp4", 1, 0);
        startService();
        launchAndList(3);
        // Sorted by file name across folders, not grouped by folder.
        assertEquals(asList("a.mp4", "b.mp4", "c.mp4"), listed());
        assertEquals(View.GONE, gallery.mFileNotify.getVisibility());
    }

    @Test
    public void showsNoFilesWithoutVideos() throws Exception {
        new File("/LocalDisk/Empty").mkdirs();
        startService();
        launch(null);
        // A count of zero alone can't show the empty result, so the wait is on the notice text.
        waitFor(() -> "the no-files notice", () -> gallery.mFileList.isReady()
                && gallery.mFileNotify.getText().toString().equals(gallery.getString(R.string.no_files)));
        assertEquals(View.VISIBLE, gallery.mFileNotify.getVisibility());
    }

    /** Counts light pixels, of text. */
    private static int white(Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++)
                n += (b.getPixel(x, y) & 0x808080) == 0x808080 ? 1 : 0;
        }
        return n;
    }

    private static void assertColor(int expected, int actual) {
        // Compares blue, green and red with a tolerance of 16 each. Alpha is not compared, and the
        // failure message gives the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 16);
    }

    /** The thumbnail in the frame, the title on its left. */
    private static void assertFramed(Bitmap item, int middle) {
        // Every item bitmap is 265x206, the cell size that tap assumes.
        assertEquals(265, item.getWidth());
        assertEquals(206, item.getHeight());
        assertColor(Color.rgb(100, 100, 110), item.getPixel(1, 1));
        assertColor(middle, item.getPixel(177, 103));
        // Light pixels in x 8 to 88, y 118 to 160 stand for the title text.
        assertTrue(white(item, 8, 130 - 12, 88, 160) > 0);
    }

    @Test
    public void thumbnailsComeFramedAfterTheDummyAndAgainAfterLowMemory() throws Exception {
        video("/LocalDisk/V/clip.mp4", 2, 0);
        startService();
        launchAndList(1);
        // Thumbnails are cached by the file's row id, not by list index.
        long row = gallery.mFileList.getFileRowId(0);
        Canvas screen = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        for (int round = 0; round < 2; round++) {
            gallery.mGrid.draw(screen);
            // Drawing before decoding puts the shared dummy bitmap in the cache for the row.
            assertSame(gallery.mDummyThumb, gallery.mCache.get(row));
            assertFramed(gallery.mDummyThumb, Color.rgb(70, 90, 120));
            waitFor(() -> "the thumbnail", () -> gallery.mCache.get(row) != gallery.mDummyThumb);
            Bitmap thumb = gallery.mCache.get(row);
            // The decoded frame shows the video's orange at the centre, where the dummy had its
            // blue-grey.
            assertFramed(thumb, Color.rgb(255, 200, 0));
            assertTrue("duration", white(thumb, 8, 110 - 12, 88, 112) > 0);
            // Low memory empties the cache, so the second round must draw the dummy and decode
            // again.
            gallery.onLowMemory();
            assertNull(gallery.mCache.get(row));
        }
        gallery.mGrid.draw(screen);
        // Waits up to about 20 s for message 1000 to be pending on the decode handler. It then
        // closes and runs the looper; the test passes if handling the message after destroy throws
        // nothing.
        for (int i = 0; i < 999 && !gallery.mDecodeHandlerGrid.hasMessages(1000); i++)
            Thread.sleep(20);
        close();    // with the thumbnail's message waiting
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideSmallFilesHidesAndShowsThemAndTheTitleFollows() throws Exception {
        // The 150 KB padding keeps big.mp4 listed when small files are hidden.
        video("/LocalDisk/V/big.mp4", 1, 150);
        video("/LocalDisk/V/small.mp4", 1, 0);
        startService();
        launchAndList(2);
        // The title of menu item 1005 names the action its next click takes, and it flips after
        // each click.
        assertEquals(gallery.getString(R.string.filter_small), menuItem(1005).getTitle());
        shadowOf(gallery).clickMenuItem(1005);
        assertEquals(asList("big.mp4"), listed());
        assertEquals(gallery.getString(R.string.cancel_filter_small), menuItem(1005).getTitle());
        shadowOf(gallery).clickMenuItem(1005);
        assertEquals(2, gallery.getCount());
        assertEquals(gallery.getString(R.string.filter_small), menuItem(1005).getTitle());
    }

    @Test
    public void folderFilterLeavesOutUntickedFolders() throws Exception {
        video("/LocalDisk/A/a.mp4", 1, 0);
        video("/LocalDisk/B/b.mp4", 1, 0);
        startService();
        launchAndList(2);
        shadowOf(gallery).clickMenuItem(1006);
        // Item 0 is not a folder; items 1 and 2 are the two folders.
        assertEquals("[/A, /B]", Arrays.toString(Arrays.copyOfRange(shadowOf(dialog()).getItems(), 1, 3)));
        // prepared applies the saved ticks to the dialog before any row is clicked.
        prepared(4);
        shadowOf(dialog()).clickOnItem(2);
        ok();
        assertEquals(asList("a.mp4"), listed());

        shadowOf(gallery).clickMenuItem(1006);
        ListView rows = prepared(4).getListView();
        assertTrue(rows.isItemChecked(1));
        assertFalse(rows.isItemChecked(2));
        shadowOf(dialog()).clickOnItem(0);
        // Item 0 toggles every folder: the first click clears all ticks and the second sets them
        // all.
        assertFalse(rows.isItemChecked(1));
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(rows.isItemChecked(1) && rows.isItemChecked(2));
        ok();
        assertEquals(2, gallery.getCount());
    }

    @Test
    public void directorySelectKeepsTheFoldersThatNameTheEntry() throws Exception {
        System.setProperty("uboot.video_ui_dir_select", "1");
        // Folder names with spaces and mixed case. Which folders each entry keeps is decided by
        // the dw_dir_list entries.
        video("/LocalDisk/Movies 2020/m.mp4", 1, 0);
        video("/LocalDisk/my MV/v.mp4", 1, 0);
        video("/LocalDisk/Other/o.mp4", 1, 0);
        startService();
        launchAndList(3);
        assertEquals(View.VISIBLE, gallery.mBtnDirSelect.getVisibility());
        // Entry 1 keeps only m.mp4, entry 2 only v.mp4, and entry 0 shows all three. Each time,
        // the button shows the chosen entry's text.
        int[] entries = {1, 2, 0};
        String[][] shown = {{"m.mp4"}, {"v.mp4"}, {"m.mp4", "o.mp4", "v.mp4"}};
        for (int i = 0; i < entries.length; i++) {
            gallery.mBtnDirSelect.performClick();
            shadowOf(dialog()).clickOnItem(entries[i]);
            assertEquals(asList(shown[i]), listed());
            assertEquals(gallery.getResources().getStringArray(R.array.dw_dir_list)[entries[i]],
                    gallery.mBtnDirSelect.getText().toString());
        }
    }

    @Test
    public void simpleModeListsTheFolderOfPathAndIgnoreLeavesOneOut() throws Exception {
        video("/LocalDisk/Movies/m.mp4", 1, 0);
        video("/LocalDisk/Other/o.mp4", 1, 0);
        video("/LocalDisk/B/b.mp4", 1, 0);
        startService();
        // The path extra lists only /LocalDisk/Movies and switches to 400x103 items, with a
        // different option bar colour and no menu item 1006.
        launch(new Intent().putExtra("path", "Movies"));
        waitForCount(1);
        assertEquals(asList("m.mp4"), listed());
        assertEquals(400, gallery.itemWidth());
        assertEquals(103, gallery.itemHeight());
        assertEquals(Color.rgb(180, 90, 0), color(gallery.mOptionBar));
        assertNull(menuItem(1006));
        close();

        // The ignore extra lists every folder except B and keeps menu item 1006.
        launch(new Intent().putExtra("ignore", "B"));
        waitForCount(2);
        assertEquals(asList("m.mp4", "o.mp4"), listed());
        assertNotNull(menuItem(1006));
    }
}
