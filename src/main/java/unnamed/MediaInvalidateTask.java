/*
 * Thread body for the media view's invalidate loop: it logs the start, then runs
 * AbstractMediaViewActivity.runInvalidateLoop and returns only when that loop returns.
 */
package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaInvalidateTask implements Runnable {
    final AbstractMediaViewActivity activity;

    public MediaInvalidateTask(AbstractMediaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("AbstractMediaViewActivity", "Invalidate thread started...");

        AbstractMediaViewActivity.runInvalidateLoop(activity);
    }
}
