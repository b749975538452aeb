/*
 * Reacts to a change of recording state by pausing hinting, then refreshing the activity's buttons
 * and its status from the new recording flag.
 */
package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordCompletionListener implements RecordStateListener {
    final AudioRecordActivity activity;

    public AudioRecordCompletionListener(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(boolean rec) {
        AudioRecordActivity.pauseHinting(activity);
        activity.updateButtons();
        activity.updateStatus(rec);
    }
}
