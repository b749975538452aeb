/*
 * Cancel listener for the share dialog: when the dialog is cancelled, e.g. by the back key, it
 * finishes the share activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.share.SharePictureActivity;

public class SharePictureCancelListener implements DialogInterface.OnCancelListener {
    final SharePictureActivity activity;

    public SharePictureCancelListener(SharePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
