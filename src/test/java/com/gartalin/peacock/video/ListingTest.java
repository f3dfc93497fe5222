package com.gartalin.peacock.video;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;

public class ListingTest extends GalleryTestBase {
    @Test
    public void listsTheVideosOfTwoFoldersByName() throws Exception {
        video("/LocalDisk/Movies/b.mp4", 1, 0);
        video("/LocalDisk/Clips/c.mp4", 1, 0);
        video("/LocalDisk/Clips/a.mp4", 1, 0);
        startService();
        launchAndList(3);
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), listed());
        assertEquals(View.GONE, gallery.mFileNotify.getVisibility());
    }

    @Test
    public void showsNoFilesWithoutVideos() throws Exception {
        new java.io.File("/LocalDisk/Empty").mkdirs();
        startService();
        launch(null);
        waitFor("the no-files notice", () -> gallery.mFileList.isReady()
                && gallery.mFileNotify.getText().toString().equals(gallery.getString(R.string.no_files)));
        assertEquals(View.VISIBLE, gallery.mFileNotify.getVisibility());
    }
}
