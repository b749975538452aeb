package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

import java.util.TimerTask;

public class AudioRecordUpdateTimerTask extends TimerTask {
    final AudioRecordActivity activity;

    public AudioRecordUpdateTimerTask(AudioRecordActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        // The Timer thread only posts; the recorder work happens on the handler's thread.
        AudioRecordActivity.getHandler(activity).post(new AudioRecordUpdateTask(this));
    }
}
