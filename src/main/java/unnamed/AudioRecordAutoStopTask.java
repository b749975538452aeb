package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordAutoStopTask implements Runnable {
    final AudioRecordActivity activity;

    public AudioRecordAutoStopTask(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing if recording already ended, so a late run is harmless.
        if (AudioRecordActivity.isRecording(activity)) {
            AudioRecordActivity.stopAutoRecord(activity);
        }
    }
}
