/*
 * Drives SmoothGrid through its Supplier, which has eight fixed 100x100 items. The supplier logs
 * every drawItem and onSelect call, and the tests compare those logs after keys, touches, page
 * moves and draws. Each test starts from the layout made in layOut. The touch helpers share one
 * event clock, so the grid sees event times that keep increasing. The last test checks
 * ImageDecoder on a PNG made in memory and on input that is not an image.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** 8 items of 100x100 in a grid of 300x200: 3 columns, 2 rows, 6 items a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothGridTest {
    /**
     * Holds one entry per drawItem call of the latest draw, written as index@left,top/flags. The
     * expected strings show flag 1 on the selected cell and flag 2 on cells past the last of the
     * eight items.
     */
    private final List<String> drawn = new ArrayList<String>();
    private final List<Integer> selected = new ArrayList<Integer>();
    private SmoothGrid grid;
    /**
     * Event time in ms for the next MotionEvent. touch adds to it, so gestures keep their spacing
     * and speed across calls.
     */
    private long time = 0;

    @Before
    public void layOut() {
        grid = new SmoothGrid(RuntimeEnvironment.getApplication());
        grid.setSupplier(new SmoothGrid.Supplier() {
            public int drawItem(Canvas canvas, Paint paint, Rect rect, int index, int flags) {
                drawn.add(index + "@" + rect.left + "," + rect.top + "/" + flags);
                return 0;
            }

            public int getCount() {
                return 8;
            }

            public int itemWidth() {
                return 100;
            }

            public int itemHeight() {
                return 100;
            }

            public int onSelect(int index) {
                selected.add(index);
                return 0;
            }
        });
        grid.layout(0, 0, 300, 200);
    }

    /**
     * Returns whether the grid handled the key; the tests use false to show that the selection
     * could not move.
     */
    private boolean key(int keyCode) {
        return grid.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Every event is at y = 50, inside the first row, so only x picks the column.
     */
    private void touch(int action, float x, long after) {
        grid.onTouchEvent(MotionEvent.obtain(0, time += after, action, x, 50, 0));
    }

    /**
     * A gesture begins 1000 ms after the previous event and takes ms in two equal moves. For
     * example, drag(250, 50, 2000) moves 200 px left at 0.1 px/ms.
     */
    private void drag(float from, float to, long ms) {
        touch(MotionEvent.ACTION_DOWN, from, 1000);
        touch(MotionEvent.ACTION_MOVE, (from + to) / 2, ms / 2);
        touch(MotionEvent.ACTION_MOVE, to, ms / 2);
        touch(MotionEvent.ACTION_UP, to, 0);
    }

    private void draw() {
        // Cleared first, so the assertions see only this frame.
        drawn.clear();
        grid.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void pagesDrawEveryCellWithEmptyCellsPastTheLastItem() {
        draw();
        assertEquals("[0@0,0/1, 1@100,0/0, 2@200,0/0, 3@0,100/0, 4@100,100/0, 5@200,100/0]", drawn.toString());
        // Item 7 sits on the second page, which starts at index 6, so that page is drawn with 6 at
        // the origin and 8 to 11 as empty cells.
        grid.setSelected(7);
        grid.moveToSelectedPage(false);
        draw();
        assertEquals("[6@0,0/0, 7@100,0/1, 8@200,0/2, 9@0,100/2, 10@100,100/2, 11@200,100/2]", drawn.toString());
        grid.reset();
        assertTrue(grid.isItemVisible(0) && grid.getSelected() == 0);
    }

    @Test
    public void dpadMovesTheSelectionAndTurnsPages() {
        // With 3 columns, DOWN goes from 0 to 3 to 6, and 6 is on the second page, so the page
        // turns.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN) && key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(6, grid.getSelected());
        assertTrue(grid.isItemVisible(6) && !grid.isItemVisible(5));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3, grid.getSelected());
        assertTrue(grid.isItemVisible(5));
        // Center and Enter both select the current item, giving two onSelect calls with 3.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER) && key(KeyEvent.KEYCODE_ENTER));
        assertEquals("[3, 3]", selected.toString());
    }

    @Test
    public void loopFocusWrapsFromLastToFirstAndBack() {
        // The || evaluates UP only if LEFT returned false, so both keys must be refused at item 0
        // while looping is off.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT) || key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, grid.getSelected());
        grid.setLoopFocus(true);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(7, grid.getSelected());
        assertTrue(grid.isItemVisible(7));
        // From 7, DOWN would go past the last item and is refused even with looping on; only LEFT
        // and RIGHT wrap.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(grid.isItemVisible(0) && grid.getSelected() == 0);
        grid.setLoopFocus(false);
        grid.setSelected(7);
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void tapSelectsAndDragOrFlingTurnsPages() {
        // A tap at x = 150 in the first row hits column 1, which is item 1.
        touch(MotionEvent.ACTION_DOWN, 150, 0);
        touch(MotionEvent.ACTION_UP, 150, 0);
        assertEquals("[1]", selected.toString());
        // Turning to the second page keeps the selection's column, so 1 becomes 7.
        drag(250, 50, 2000);
        assertTrue(grid.isItemVisible(7) && !grid.isItemVisible(1));
        assertEquals(7, grid.getSelected());
        // Under Robolectric this advances the clock by 1000 ms, so the running scroll can
        // complete.
        SystemClock.sleep(1000);
        grid.computeScroll();   // the scroll to the page ends
        drag(100, 130, 2000);   // short and slow: springs back
        assertTrue(grid.isItemVisible(7));
        // 30 px in 20 ms is 1.5 px/ms, fast enough to turn back to the first page. Drags never
        // call onSelect, so only the first tap is logged.
        drag(100, 130, 20);     // short and quick: a fling
        assertTrue(grid.isItemVisible(1));
        assertEquals("[1]", selected.toString());
    }

    @Test
    public void imageDecoderScalesImagesAndRefusesOtherBytes() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64x48 bitmap is compressed to PNG, so loadMem gets real image bytes to scale to half
        // size.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap scaled = ImageDecoder.loadMem(png.toByteArray(), 0, png.size(), 32, 24);
        assertEquals("32x24", scaled.getWidth() + "x" + scaled.getHeight());
        assertNull(ImageDecoder.loadMem(new byte[] {1, 2, 3, 4, 5}, 0, 5, 32, 24));
        assertNull(ImageDecoder.loadFile("/nothing/here.jpg", 32, 24));
    }
}
