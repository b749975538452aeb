package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

/**
 * Sets the activity's result and finishes it; posted to the UI thread by AudioRecordEndTask.
 */
class AudioRecordFinishTask implements Runnable {
    final AudioRecordActivity activity;

    AudioRecordFinishTask(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AudioRecordActivity.finishRecording(activity);
    }
}
