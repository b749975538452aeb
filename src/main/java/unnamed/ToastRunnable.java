/*
 * Runnable that shows its stored message as a short toast on the activity's application context;
 * it has to run on a thread with a looper, such as the UI thread.
 */
package unnamed;

import android.widget.Toast;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Shows a short Toast message.
 */
public class ToastRunnable implements Runnable {

    final MainActivity activity;
    private final String message;

    public ToastRunnable(MainActivity activity, String s) {
        this.activity = activity;
        this.message = s;
    }

    @Override
    public void run() {
        Toast.makeText(this.activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT).show();
    }

}
