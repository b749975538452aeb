/*
 * Dialog button handler that dismisses the dialog and finishes the share activity, so this answer
 * leaves sharing unstarted.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.share.SharePictureActivity;

public class SharePictureDismissListener implements DialogInterface.OnClickListener {
    final SharePictureActivity activity;

    public SharePictureDismissListener(SharePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
