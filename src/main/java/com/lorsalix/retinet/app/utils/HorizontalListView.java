/*
 * Lays adapter item views out side by side, scrolls them horizontally, and keeps attached only the
 * children that reach into the visible area. Each onLayout pass turns the change in scroll into a
 * shift dx. It then drops children pushed past either edge into a recycle queue, fills the gaps
 * from the adapter by reusing queued views, and places the children from displayOffset.
 * leftViewIndex and rightViewIndex bracket the attached children by adapter position, and maxX
 * becomes known only when the last item is added. Flings run on a Scroller, and while it runs each
 * pass posts another layout so the motion advances frame by frame.
 */
package com.lorsalix.retinet.app.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

import unnamed.HorizontalListViewGestureListener;
import unnamed.LayoutRequestRunnable;

/**
 * A list that lays its items out from left to right and scrolls horizontally. Taps, long presses,
 * scrolls and flings come from a {@link HorizontalListViewGestureListener}.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /** The adapter giving the item views. */
    public ListAdapter adapter;

    /** The horizontal scroll to reach at the next layout. */
    public int scrollOffset;

    /** The horizontal scroll of the current layout. */
    private int currentX;

    /** The largest horizontal scroll; known once the last item has been laid out. */
    private int maxX = Integer.MAX_VALUE;

    /** The adapter index of the item just left of the first child. */
    private int leftViewIndex = -1;

    /** The adapter index of the item just right of the last child. */
    private int rightViewIndex = 0;

    /** The left edge of the first child. */
    private int displayOffset = 0;

    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Views removed at either edge wait here and go back to the adapter as the view to reuse; poll
     * returns null when the queue is empty, so the adapter then builds a new view.
     */
    private final Queue<View> recycledViews = new LinkedList<View>();
    /**
     * Set by the data observer under the view's lock and read and cleared by onLayout under that
     * same lock.
     */
    private boolean dataChanged = false;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation discards every child and all scroll state, whereas onChanged keeps the
            // scroll.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new HorizontalListViewGestureListener(this));
        initView();
    }

    private synchronized void initView() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        scrollOffset = 0;
        maxX = Integer.MAX_VALUE;
        // Stops any fling so an old Scroller position is not applied at the next layout.
        scroller.forceFinished(true);
    }

    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    public static OnItemClickListener getItemClickListener(HorizontalListView view) {
        return view.getOnItemClickListener();
    }

    public static OnItemLongClickListener getItemLongClickListener(HorizontalListView view) {
        return view.getOnItemLongClickListener();
    }

    public static OnItemSelectedListener getItemSelectedListener(HorizontalListView view) {
        return view.getOnItemSelectedListener();
    }

    public static int getLeftViewIndex(HorizontalListView view) {
        return view.leftViewIndex;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // A new adapter always starts again from the first item at scroll zero.
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // A child without layout parameters takes its own width and the full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        // Each child is measured no wider or taller than the list; its measured width then decides
        // where the next child goes.
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Lay the items out again from the left, keeping the scroll.
            int oldX = currentX;
            initView();
            removeAllViewsInLayout();
            // currentX is back at zero, so dx becomes -oldX and the fill adds items from index 0
            // until the old position is covered: with oldX 300 and width 500, items are added
            // until their widths total at least 800.
            scrollOffset = oldX;
            dataChanged = false;
        }
        // While a fling runs, its current x replaces any offset set by touch scrolling.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
        }
        // The offset is clamped to 0..maxX, and reaching either end also stops the fling so later
        // frames don't push past it.
        if (scrollOffset <= 0) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        if (scrollOffset >= maxX) {
            scrollOffset = maxX;
            scroller.forceFinished(true);
        }
        // dx is how far every child moves: currentX 100 and scrollOffset 140 give dx = -40,
        // shifting each child 40 pixels left.
        int dx = currentX - scrollOffset;
        // The order matters: the fill measures from the edges of the children that survive
        // removal, and positionItems adds dx to a displayOffset that removal and fill have already
        // adjusted.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = scrollOffset;
        if (!scroller.isFinished()) {
            // Schedules the next layout while the fling is still moving.
            post(new LayoutRequestRunnable(this));
        }
    }

    private void fillList(int dx) {
        // With no children both edges start at 0, so the right fill begins at the list's left
        // edge.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // The edge is tested after the pending shift dx, and items are added until the shifted
        // right edge reaches the list width or the adapter runs out.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, recycledViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                // The last item's right edge fixes the largest scroll: with currentX 0, a total
                // width of 1200 and a list width of 500, maxX is 700; content narrower than the
                // list gives 0.
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // leftViewIndex of -1 means the first adapter item is already attached.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, recycledViews.poll(), this);
            // Inserting at index 0 keeps the children in adapter order, and displayOffset moves
            // left by each new width so positionItems starts from the new first child.
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose shifted right edge is at or left of 0 is off screen; its width is added to
        // displayOffset so the next child keeps its place.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            recycledViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Removal on the right leaves displayOffset alone, because that field tracks only the left
        // edge.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycledViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // Children are placed one after another from the shifted displayOffset, each at its
            // measured size from top 0.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The compound or still calls the gesture detector when a child has already handled the
        // event.
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    /**
     * A touch stops a running fling.
     */
    public boolean handleDown(MotionEvent e) {
        // Returning true reports the down as handled, so the rest of the gesture reaches this
        // view.
        scroller.forceFinished(true);
        return true;
    }

    /**
     * Starts a fling from the current scroll.
     */
    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (this) {
            // The velocity is negated because a leftward finger fling (negative velocityX) has to
            // increase the scroll offset; the fling's end is kept between 0 and maxX.
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
        }
        requestLayout();
        return true;
    }
}
