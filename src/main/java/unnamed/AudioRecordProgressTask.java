/*
 * Timer tick for a running recording: each run adds 250 ms to the activity's elapsed time,
 * recomputes the percent of maxRecordingMillis, and posts an AudioRecordProgressUpdater to the
 * activity's handler so the bar is set on that handler's thread.
 */
package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

import java.util.TimerTask;

public class AudioRecordProgressTask extends TimerTask {
    final AudioRecordActivity activity;

    public AudioRecordProgressTask(AudioRecordActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        // The 250 ms step is fixed here, so the timer must be scheduled at that period for elapsed
        // time to be right.
        AudioRecordActivity.setElapsedMillis(activity, AudioRecordActivity.getElapsedMillis(activity) + 250);
        // Percent of the timeout; e.g. 1500 elapsed with maxRecordingMillis 6000 gives 25.
        AudioRecordActivity.setProgressPercent(activity, AudioRecordActivity.getElapsedMillis(activity) * 100 / RuntimeSettings.maxRecordingMillis);

        AudioRecordActivity.getHandler(activity).post(new AudioRecordProgressUpdater(this));
    }
}
