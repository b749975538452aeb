/*
 * Confirm handler for the share options: it copies the three checkbox states (strip metadata,
 * caption, date) into the activity, dismisses the dialog and starts sharing.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.share.SharePictureActivity;

public class SharePictureConfirmListener implements DialogInterface.OnClickListener {
    final SharePictureActivity activity;

    public SharePictureConfirmListener(SharePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flags are stored before startSharing runs, so sharing sees the choices just made.
        SharePictureActivity.setStripMetadata(activity, activity.stripMetadataBox.isChecked());
        SharePictureActivity.setCaptionEnabled(activity, activity.captionBox.isChecked());
        SharePictureActivity.setDateEnabled(activity, activity.dateBox.isChecked());

        dialog.dismiss();
        activity.startSharing();
    }
}
