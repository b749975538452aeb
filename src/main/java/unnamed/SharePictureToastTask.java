/*
 * Runnable that shows a fixed message as a long toast from the share activity's application
 * context; unlike the other toast tasks here it uses LENGTH_LONG.
 */
package unnamed;

import android.widget.Toast;

import com.lorsalix.retinet.share.SharePictureActivity;

public class SharePictureToastTask implements Runnable {
    final SharePictureActivity activity;

    private final String message;

    public SharePictureToastTask(SharePictureActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
