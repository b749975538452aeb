/*
 * Dialog handler that dismisses the dialog, then tells the media activity that recording has
 * finished and schedules its controls to hide, in that order.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaResetListener implements DialogInterface.OnClickListener {
    final AbstractMediaViewActivity activity;

    public MediaResetListener(AbstractMediaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.onRecordingFinished();
        activity.scheduleControlsHide();
    }
}
