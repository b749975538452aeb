/*
 * Options dialog handler that dismisses the dialog before calling launchAudioRecord on the media
 * activity; the chosen item is ignored, so any option leads there.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaOptionsListener implements DialogInterface.OnClickListener {
    final AbstractMediaViewActivity activity;

    public MediaOptionsListener(AbstractMediaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.launchAudioRecord();
    }
}
