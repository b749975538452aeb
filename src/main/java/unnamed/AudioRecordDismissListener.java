/*
 * Dialog button handler that only dismisses the dialog; onClick leaves the held activity
 * untouched, so the screen stays as it was.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordDismissListener implements DialogInterface.OnClickListener {
    final AudioRecordActivity activity;

    public AudioRecordDismissListener(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
