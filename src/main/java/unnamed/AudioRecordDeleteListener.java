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
        // The skip path that confirmDeleteAndSkip takes sets the result and finishes the activity.
        AudioRecordActivity.confirmDeleteAndSkip(activity, view);
        dialog.dismiss();
    }
}
