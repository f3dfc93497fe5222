package com.gartalin.peacock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

/** A grid of 300x200 with 100x100 items: 3 columns, 2 rows, 6 items a page; 8 items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothGridTest {
    private final List<String> drawn = new ArrayList<String>();
    private final List<Integer> selected = new ArrayList<Integer>();
    private SmoothGrid grid;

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

    private boolean key(int keyCode) {
        return grid.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private long time = 0;

    /** A touch event one second after the one before. */
    private void touch(int action, float x) {
        time += 1000;
        grid.onTouchEvent(MotionEvent.obtain(0, time, action, x, 50, 0));
    }

    private void draw() {
        drawn.clear();
        grid.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void pagesDrawEveryCellWithEmptyCellsPastTheLastItem() {
        draw();
        assertEquals("[0@0,0/1, 1@100,0/0, 2@200,0/0, 3@0,100/0, 4@100,100/0, 5@200,100/0]", drawn.toString());
        grid.setSelected(7);
        grid.moveToSelectedPage(false);
        draw();
        assertEquals("[6@0,0/0, 7@100,0/1, 8@200,0/2, 9@0,100/2, 10@100,100/2, 11@200,100/2]", drawn.toString());
        grid.reset();
        assertEquals(0, grid.getSelected());
        assertTrue(grid.isItemVisible(0));
    }

    @Test
    public void dpadMovesTheSelectionAndTurnsPages() {
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(3, grid.getSelected());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(6, grid.getSelected());
        assertTrue(grid.isItemVisible(6));
        assertFalse(grid.isItemVisible(5));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3, grid.getSelected());
        assertTrue(grid.isItemVisible(5));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(key(KeyEvent.KEYCODE_ENTER));
        assertEquals("[3, 3]", selected.toString());
    }

    @Test
    public void loopFocusWrapsFromLastToFirstAndBack() {
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, grid.getSelected());
        grid.setLoopFocus(true);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(7, grid.getSelected());
        assertTrue(grid.isItemVisible(7));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, grid.getSelected());
        assertTrue(grid.isItemVisible(0));
        grid.setLoopFocus(false);
        grid.setSelected(7);
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(7, grid.getSelected());
    }

    @Test
    public void tapSelectsAndDragTurnsPages() {
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        assertEquals("[1]", selected.toString());
        assertEquals(1, grid.getSelected());

        touch(MotionEvent.ACTION_DOWN, 250);
        touch(MotionEvent.ACTION_MOVE, 150);
        touch(MotionEvent.ACTION_MOVE, 50);
        touch(MotionEvent.ACTION_UP, 50);
        assertTrue(grid.isItemVisible(7));
        assertFalse(grid.isItemVisible(1));
        assertEquals(7, grid.getSelected());
        assertEquals("[1]", selected.toString());
        SystemClock.sleep(1000);
        grid.computeScroll();   // the scroll to the page ends

        // a short, slow drag springs back; a quick one turns the page
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 130);
        touch(MotionEvent.ACTION_UP, 130);
        assertTrue(grid.isItemVisible(7));
        grid.onTouchEvent(MotionEvent.obtain(0, time += 1000, MotionEvent.ACTION_DOWN, 100, 50, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_MOVE, 115, 50, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_MOVE, 130, 50, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_UP, 130, 50, 0));
        assertTrue(grid.isItemVisible(1));
        assertEquals(1, grid.getSelected());
    }

    @Test
    public void imageDecoderScalesImagesAndRefusesOtherBytes() {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        Bitmap scaled = ImageDecoder.loadMem(data, 0, data.length, 32, 24);
        assertNotNull(scaled);
        assertArrayEquals(new int[] {32, 24}, new int[] {scaled.getWidth(), scaled.getHeight()});
        assertNull(ImageDecoder.loadMem(new byte[] {1, 2, 3, 4, 5}, 0, 5, 32, 24));
        assertNull(ImageDecoder.loadFile("/nothing/here.jpg", 32, 24));
    }
}
