/*
 * Runnable that shows a fixed message as a short toast from the media activity's application
 * context; post it to the UI thread, since Toast needs a Looper.
 */
package unnamed;

import android.widget.Toast;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaToastTask implements Runnable {
    final AbstractMediaViewActivity activity;

    private final String message;

    public MediaToastTask(AbstractMediaViewActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
