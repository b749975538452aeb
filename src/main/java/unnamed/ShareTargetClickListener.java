/*
 * Handles a pick in the share target list: it dismisses the dialog, launches the share intent for
 * the chosen target's package and activity, then finishes the share activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.share.SharePictureActivity;

public class ShareTargetClickListener implements DialogInterface.OnClickListener {
    final SharePictureActivity activity;

    private final ShareTarget[] targets;

    public ShareTargetClickListener(SharePictureActivity activity, ShareTarget[] targets) {
        this.activity = activity;
        this.targets = targets;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which indexes into targets, so the array order must match the list shown.
        activity.launchShareIntent(targets[which].packageName, targets[which].activityName);
        activity.finish();
    }
}
