package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordDeleteListener implements DialogInterface.OnClickListener {
    final AudioRecordActivity activity;

    private final View view;

    public AudioRecordDeleteListener(AudioRecordActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Delete, dismiss and finish run in this order; if deleteRecording throws, the dialog
        // stays and the activity is not finished.
        AudioRecordActivity.deleteRecording(activity, view);
        dialog.dismiss();
        activity.finish();
    }
}
