/*
 * Runnable that hides all layouts of the media activity when run, meant to be posted where views
 * may be touched.
 */
package unnamed;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaViewRefreshTask implements Runnable {
    final AbstractMediaViewActivity activity;

    public MediaViewRefreshTask(AbstractMediaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideAllLayouts();
    }
}
