package unnamed;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Runnable that refreshes the annotations of the pager activity and then wakes waiting threads.
 * 
 */
public class PagerRefreshRunnable implements Runnable {

    final MediaViewPagerActivity activity;

    public PagerRefreshRunnable(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    @Override
    public void run() {
        MediaViewPagerActivity.refreshAnnotations(this.activity);
        // Threads waiting on this object are woken only after the refresh has returned.
        synchronized (this) {
            notifyAll();
        }
    }

}
