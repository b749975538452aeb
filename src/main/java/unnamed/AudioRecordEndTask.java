package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends a recording: at the time limit, or at once on Stop or Skip. The outcome is shown, then the
 * activity sets its result and finishes on the UI thread; onDestroy saves or discards the audio.
 */
public class AudioRecordEndTask extends TimerTask {
    final AudioRecordActivity activity;

    /**
     * DebouncingTimer.reschedule can run the task again after a timeout run; only the first run
     * acts.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);

    public AudioRecordEndTask(AudioRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        AudioRecordActivity.logResult(activity);
        activity.runOnUiThread(new AudioRecordFinishTask(activity));
    }
}
