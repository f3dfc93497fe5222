/*
 * Lays items out in pages of columns × rows cells sized from the Supplier, drawing the current
 * page and its neighbours shifted by mOffset. Key presses and taps change mSelected; moveSelection
 * and turnTo change mPage and start a Scroller. computeScroll then carries mOffset back to 0 frame
 * by frame. A drag moves mOffset directly, and on release it either turns one page or snaps back
 * through the same turnTo path. mCols, mRows and mPage are volatile so that isItemVisible can read
 * them off the UI thread.
 */
package com.gartalin.peacock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A grid of item cells that shows a page at a time: as many cells as fit the view, each drawn by
 * the Supplier. The D-pad moves the selection and turns pages, centre or Enter and a tap select,
 * and a horizontal drag or fling turns pages with a smooth scroll.
 */
public class SmoothGrid extends View {
    /**
     * Called during onDraw for every cell of each page drawn, cells past the last item included;
     * the int results of drawItem and onSelect are not used here.
     */
    public interface Supplier {
        /** Draws item index into rect; flags hold FLAG_SELECTED and FLAG_EMPTY. */
        int drawItem(Canvas canvas, Paint paint, Rect rect, int index, int flags);

        int getCount();

        int itemWidth();

        int itemHeight();

        int onSelect(int index);
    }

    /** The cell is the selected item. */
    public static final int FLAG_SELECTED = 1;
    /** The cell is empty, past the last item on a page. */
    public static final int FLAG_EMPTY = 2;
    /**
     * Length of a page-turn scroll, in milliseconds.
     */
    private static final int SCROLL_DURATION = 300;

    private Supplier mSupplier;
    private boolean mLoopFocus = false;
    private final Paint mPaint = new Paint();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * Touch state: the x of the last ACTION_DOWN, the offset when it happened, and whether
     * movement has passed the touch slop.
     */
    private float mDownX;
    private int mDragBase;
    private boolean mDragging = false;

    private volatile int mCols = 1;
    private volatile int mRows = 1;
    private volatile int mPage = 0;
    /**
     * Index of the selected item; setSelected stores it as given without moving the page.
     */
    private int mSelected = 0;
    /** How far the pages are moved to the right while dragging or scrolling; 0 when at rest. */
    private int mOffset = 0;

    public SmoothGrid(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mScroller = new Scroller(context);
        // Focusable in touch mode too, so D-pad keys still reach onKeyDown after the user has
        // touched the grid.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setSupplier(Supplier supplier) {
        mSupplier = supplier;
        requestLayout();
    }

    public void setLoopFocus(boolean loopFocus) {
        mLoopFocus = loopFocus;
    }

    /** The selection and the page go back to the first item. */
    public void reset() {
        // Stopping the scroller keeps computeScroll from writing an old offset back over the 0 set
        // here.
        mScroller.forceFinished(true);
        mSelected = 0;
        mPage = 0;
        mOffset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        mSelected = index;
        invalidate();
    }

    public int getSelected() {
        return mSelected;
    }

    public void moveToSelectedPage(boolean animate) {
        // With 3 columns and 2 rows (6 per page), item 13 is on page 13 / 6 = 2.
        int page = mSelected / perPage();
        if (animate) {
            turnTo(page);
        } else {
            mScroller.forceFinished(true);
            mPage = page;
            mOffset = 0;
            invalidate();
        }
    }

    /** Redraws the item's cell, when it is on the page shown. */
    public void invalidateItem(int index) {
        if (isItemVisible(index))
            invalidate(cellRect(index % perPage(), mOffset));
    }

    /** Whether the item is on the page shown; safe to call from any thread. */
    public boolean isItemVisible(int index) {
        return index >= 0 && index / perPage() == mPage;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a 1280-pixel width with 300-pixel items gives 4 columns. The floor of
        // 1 keeps perPage above 0 for every division by it. Without a Supplier, or with a zero
        // item size, the previous values stay.
        if (mSupplier != null && mSupplier.itemWidth() > 0 && mSupplier.itemHeight() > 0) {
            mCols = Math.max(1, w / mSupplier.itemWidth());
            mRows = Math.max(1, h / mSupplier.itemHeight());
        }
        // Moves to the page that holds the selection under the new layout, so the selected item
        // stays on screen.
        mPage = mSelected / perPage();
        mOffset = 0;
    }

    private int perPage() {
        return mCols * mRows;
    }

    private int count() {
        return mSupplier == null ? 0 : mSupplier.getCount();
    }

    private int pageCount() {
        // Ceiling division: 13 items at 6 per page give 3 pages, and 0 items give 0.
        return (count() + perPage() - 1) / perPage();
    }

    /** The cell at position pos of a page whose left edge is at x; the cells are centred. */
    private Rect cellRect(int pos, int x) {
        int w = mSupplier.itemWidth();
        int h = mSupplier.itemHeight();
        // The cell block is centred: width 1280 with 4 columns of 300 leaves 80, so a 40-pixel
        // margin; position 5 is then column 1, row 1, at left x + 340, top h.
        int left = x + (getWidth() - mCols * w) / 2 + (pos % mCols) * w;
        int top = (pos / mCols) * h;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0)
            return;
        int perPage = perPage();
        // Only the neighbours can be partly on screen while the offset is under a view width, so
        // drawing is limited to the current page and one page on each side.
        for (int page = Math.max(0, mPage - 1); page <= Math.min(pageCount() - 1, mPage + 1); page++) {
            // With mOffset -200, the next page's left edge is at width - 200, sliding in from the
            // right.
            int x = mOffset + (page - mPage) * getWidth();
            if (x >= getWidth() || x <= -getWidth())
                continue;
            for (int pos = 0; pos < perPage; pos++) {
                int index = page * perPage + pos;
                // Cells past the last item are still drawn, flagged empty, so the Supplier can
                // paint a blank cell.
                int flags = index >= count ? FLAG_EMPTY : (index == mSelected ? FLAG_SELECTED : 0);
                mSupplier.drawItem(canvas, mPaint, cellRect(pos, x), index, flags);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Called by the View framework while drawing; invalidating keeps frames coming until the
        // scroller reaches its end.
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrX();
            invalidate();
        }
    }

    /** Shows the page, scrolling to it from where the pages are now. */
    private void turnTo(int page) {
        // Rebases the offset so the new page is drawn where it already is: turning from page 2 to
        // 3 at rest sets mOffset to the width, so page 3 stays one width to the right.
        mOffset += (page - mPage) * getWidth();
        mPage = page;
        // Scrolls by -mOffset, so the animation always ends with mOffset at 0 and the new page in
        // place.
        mScroller.startScroll(mOffset, 0, -mOffset, 0, SCROLL_DURATION);
        invalidate();
    }

    /** Selects the item, turning to its page. */
    private void moveSelection(int index) {
        mSelected = index;
        // The page turns only when the selection crosses a page boundary; inside a page only the
        // highlight moves.
        if (index / perPage() != mPage)
            turnTo(index / perPage());
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int count = count();
        if (count > 0) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // At item 0, Left wraps to the last item only with loop focus on; otherwise the
                // key falls through to the View.
                if (mSelected > 0 || mLoopFocus) {
                    moveSelection(mSelected > 0 ? mSelected - 1 : count - 1);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mSelected < count - 1 || mLoopFocus) {
                    moveSelection(mSelected < count - 1 ? mSelected + 1 : 0);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Rows are counted over all items, not just the page, so Up from a page's first
                // row goes to the previous page's last row through moveSelection.
                if (mSelected >= mCols) {
                    moveSelection(mSelected - mCols);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // to the item below, or to the last item when the row below is shorter
                if (mSelected / mCols < (count - 1) / mCols) {
                    moveSelection(Math.min(mSelected + mCols, count - 1));
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mSupplier.onSelect(mSelected);
                return true;
            }
        }
        // Unhandled keys, and every key while the grid is empty, go to the default View handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Obtained lazily on the first event of a gesture and recycled by endTouch, so each
        // gesture starts with a fresh tracker.
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        // Measured from the last ACTION_DOWN; on ACTION_DOWN itself the value is not used.
        float dx = event.getX() - mDownX;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Grabbing a moving page stops the scroll and keeps its current offset as the drag
            // base, so the drag continues from where the pages are.
            mScroller.forceFinished(true);
            mDownX = event.getX();
            mDragBase = mOffset;
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Movement within the touch slop leaves the gesture a tap.
            if (!mDragging && Math.abs(dx) > mTouchSlop)
                mDragging = true;
            if (mDragging) {
                mOffset = mDragBase + (int) dx;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Velocity in pixels per second, the same unit as mMinFlingVelocity.
            mVelocityTracker.computeCurrentVelocity(1000);
            float vx = mVelocityTracker.getXVelocity();
            if (mDragging) {
                // a drag past a quarter of the width, or a fling, turns one page
                int page = mPage;
                // With a 1280-pixel width the quarter is 320: a drag to -400, or a drag to -100
                // with a fast leftward fling, turns forward, clamped at the last page.
                if (mOffset < 0 && (mOffset < -getWidth() / 4 || vx < -mMinFlingVelocity))
                    page = Math.min(mPage + 1, Math.max(0, pageCount() - 1));
                else if (mOffset > 0 && (mOffset > getWidth() / 4 || vx > mMinFlingVelocity))
                    page = Math.max(mPage - 1, 0);
                if (page != mPage)
                    mSelected = Math.min(page * perPage() + mSelected % perPage(), count() - 1);
                // Called even when the page is unchanged, which scrolls a short drag back to rest.
                turnTo(page);
            } else {
                // No drag means a tap: the touched cell, at the current offset, is selected and
                // reported.
                int index = itemAt((int) event.getX(), (int) event.getY());
                if (index >= 0) {
                    mSelected = index;
                    invalidate();
                    mSupplier.onSelect(index);
                }
            }
            endTouch();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mDragging)
                turnTo(mPage);  // back to the page shown
            endTouch();
            break;
        }
        // Every event is consumed so that the gesture's later events keep arriving.
        return true;
    }

    private void endTouch() {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /** The item whose cell holds the point on the page shown, or -1. */
    private int itemAt(int x, int y) {
        int count = count();
        for (int pos = 0; pos < perPage(); pos++) {
            int index = mPage * perPage() + pos;
            // Cells past the last item are skipped, so a tap on an empty cell selects nothing.
            if (index < count && cellRect(pos, mOffset).contains(x, y))
                return index;
        }
        return -1;
    }
}
