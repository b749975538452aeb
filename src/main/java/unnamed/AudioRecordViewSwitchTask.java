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
        // Swaps the record controls for the play controls; it touches views, so it must run on the
        // UI thread.
        AudioRecordActivity.getRecordLayout(activity).setVisibility(View.GONE);
        AudioRecordActivity.getPlayLayout(activity).setVisibility(View.VISIBLE);
    }
}
