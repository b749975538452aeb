/*
 * Runnable that shows a fixed message as a short toast from the activity's application context;
 * run it on the UI thread, since Toast needs a Looper.
 */
package unnamed;

import android.widget.Toast;

import com.lorsalix.retinet.smile.AudioRecordActivity;

public class AudioRecordToastTask implements Runnable {
    final AudioRecordActivity activity;

    private final String message;

    public AudioRecordToastTask(AudioRecordActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
