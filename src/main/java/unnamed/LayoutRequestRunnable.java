package unnamed;

import com.lorsalix.retinet.app.utils.HorizontalListView;

/*
 * Runnable that requests a new layout of the list view.
 */
public class LayoutRequestRunnable implements Runnable {

    /**
     * Wraps requestLayout in a Runnable, so a layout pass can be queued instead of requested
     * inline.
     */
    final HorizontalListView listView;

    public LayoutRequestRunnable(HorizontalListView listView) {
        this.listView = listView;
    }

    @Override
    public void run() {
        listView.requestLayout();
    }
}
