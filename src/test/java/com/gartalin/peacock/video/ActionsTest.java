/*
 * Exercises MainGallery's play, delete and properties actions on videos made under /LocalDisk/V/,
 * reached by taps, keys and the option dialog. Playing is checked through the activity the gallery
 * starts. That activity gets either the whole list or, in multi-select mode, only the checked
 * items, plus the index of the one to start from.
 */
package com.gartalin.peacock.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class ActionsTest extends GalleryTestBase {
    private static final String V = "/LocalDisk/V/";

    /**
     * Consumes the next started activity, so each call checks exactly one play. The default of -1
     * fails the index check when the extra is missing.
     */
    private Intent played(int current, String... names) {
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++)
            paths[i] = V + names[i];
        assertEquals(asList(paths), play.getStringArrayListExtra("android.intent.wmt_extra.video_list"));
        assertEquals(current, play.getIntExtra("android.intent.wmt_extra.video_current", -1));
        return play;
    }

    @Test
    public void tapEnterAndOptionsPlayTheWholeList() throws Exception {
        video(V + "a.mp4", 1, 0);
        video(V + "b.mp4", 1, 0);
        startService();
        launchAndList(2);
        tap(1);
        played(1, "a.mp4", "b.mp4");
        // LEFT moves the selection from 1 to 0, so Enter plays from index 0.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_ENTER);
        played(0, "a.mp4", "b.mp4");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        option(0);
        played(1, "a.mp4", "b.mp4");
    }

    @Test
    public void multiSelectPlaysOnlyTheCheckedVideos() throws Exception {
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"})
            video(V + name, 1, 0);
        startService();
        launchAndList(3);
        gallery.mBtnMultiSelect.performClick();
        // The button's first pixel turns this green while multi-select is on.
        assertEquals(Color.rgb(0, 200, 80), color(gallery.mBtnMultiSelect));
        tap(0);
        tap(2);
        // Item 1 is tapped twice, which unchecks it again. In this mode taps only check items, so
        // no activity starts.
        tap(1);
        tap(1);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        option(0);
        // The index is 0 of the two checked videos, not of the full list.
        played(0, "a.mp4", "c.mp4");
        gallery.mBtnMultiSelect.performClick();
        assertEquals(Color.rgb(110, 110, 110), color(gallery.mBtnMultiSelect));
        // Leaving multi-select clears the checked items, so the next tap plays the whole list
        // again.
        assertTrue(gallery.mMultiSelectMap.keySet().isEmpty());
        tap(2);
        played(2, "a.mp4", "b.mp4", "c.mp4");
    }

    @Test
    public void deleteRemovesTheSelectedOrCheckedFilesOnly() throws Exception {
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4", "d.mp4"})
            video(V + name, 1, 0);
        startService();
        launchAndList(4);
        // RIGHT selects b, so the delete dialog names only b.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        option(1);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(V + "b.mp4"));
        ok();
        assertFalse(new File(V + "b.mp4").exists());
        assertTrue(new File(V + "c.mp4").exists());

        gallery.mBtnMultiSelect.performClick();
        // With b gone the list is a, c, d, so items 2 and 3 are c and d.
        tap(2);
        tap(3);
        option(1);
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.contains(V + "c.mp4") && message.contains(V + "d.mp4") && !message.contains(V + "a.mp4"));
        ok();
        assertEquals(asList("a.mp4"), asList(new File(V).list()));
        // The file list is read again, so the listing shows the deletion too.
        gallery.fetchFilelist(true);
        assertEquals(asList("a.mp4"), listed());
    }

    @Test
    public void propertiesShowPathResolutionDurationAndDate() throws Exception {
        File a = video(V + "a.mp4", 2, 0);
        startService();
        launchAndList(1);
        option(2);
        assertEquals(V + "a.mp4", shadowOf(dialog()).getTitle().toString());
        // The date is the file's modification time cut to whole seconds, and the 2-second video
        // shows as 00: 00: 02.
        assertEquals("-- 64 x 48\n-- 00: 00: 02\n-- " + new Date(a.lastModified() / 1000 * 1000).toLocaleString(),
                shadowOf(dialog()).getMessage().toString());
    }
}
