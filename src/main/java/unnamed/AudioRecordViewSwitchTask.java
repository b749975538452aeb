package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordViewSwitchTask implements Runnable {
    final AudioRecordActivity activity;

    public AudioRecordViewSwitchTask(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Swaps the start button for the stop button; it touches views, so it must run on the
        // UI thread.
        AudioRecordActivity.getStartButton(activity).setVisibility(View.GONE);
        AudioRecordActivity.getStopButton(activity).setVisibility(View.VISIBLE);
    }
}
