/*
 * Turns gesture detector callbacks into actions on one HorizontalListView. Down and fling go
 * straight to the list's own handlers. Scrolling adds the horizontal distance to its scrollOffset
 * and requests a layout. Taps and long presses are hit-tested against the visible children, and
 * the touched item's adapter position and id go to the list's registered listeners.
 */
package unnamed;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.retinet.app.utils.HorizontalListView;

/**
 * A {@link GestureDetector.SimpleOnGestureListener} implementation that forwards
 * gesture events to a {@link HorizontalListView} and its item listeners.
 */
public class HorizontalListViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HorizontalListView listView;

    public HorizontalListViewGestureListener(HorizontalListView listView) {
        this.listView = listView;
    }

    /**
     * Compares raw screen coordinates with the child's bounds from getLocationOnScreen, so both
     * are in screen space wherever the list sits; Rect.contains excludes the right and bottom
     * edges.
     */
    private boolean isTouchInsideView(final MotionEvent ev, final View child) {
        Rect rect = new Rect();
        int[] childPosition = new int[2];
        child.getLocationOnScreen(childPosition);
        int left = childPosition[0];
        int right = left + child.getWidth();
        int top = childPosition[1];
        int bottom = top + child.getHeight();
        rect.set(left, top, right, bottom);
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return listView.handleDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return listView.handleFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Only the first child under the touch is reported. Its adapter position is the left view
        // index plus one plus the child index, so left view index 4 and the third child (i = 2)
        // give 7, which also keys getItemId.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (isTouchInsideView(e, child)) {
                if (HorizontalListView.getItemLongClickListener(listView) != null)
                    HorizontalListView.getItemLongClickListener(listView).onItemLongClick(listView, child,
                            HorizontalListView.getLeftViewIndex(listView) + 1 + i,
                            listView.adapter.getItemId(HorizontalListView.getLeftViewIndex(listView) + 1 + i));
                break;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Adjust the position
        synchronized (listView) {
            // distanceX is the previous x minus the current x, so dragging the finger 30 pixels
            // left adds 30; the int cast drops fractions, so 2.7 adds 2.
            listView.scrollOffset = listView.scrollOffset + (int) distanceX;
        }

        // Trigger layout
        listView.requestLayout();

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (isTouchInsideView(e, child)) {
                if (HorizontalListView.getItemClickListener(listView) != null)
                    HorizontalListView.getItemClickListener(listView).onItemClick(listView, child,
                            HorizontalListView.getLeftViewIndex(listView) + 1 + i,
                            listView.adapter.getItemId(HorizontalListView.getLeftViewIndex(listView) + 1 + i));
                // Both listeners fire for the same tapped child with the same position and id, and
                // true is returned even when no child was hit.
                if (HorizontalListView.getItemSelectedListener(listView) != null)
                    HorizontalListView.getItemSelectedListener(listView).onItemSelected(listView, child,
                            HorizontalListView.getLeftViewIndex(listView) + 1 + i,
                            listView.adapter.getItemId(HorizontalListView.getLeftViewIndex(listView) + 1 + i));
                break;
            }
        }
        return true;
    }
}
