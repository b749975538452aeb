/*
 * Shows the stored message in a short Toast on behalf of the splash activity.
 */
package unnamed;

import android.widget.Toast;

import com.lorsalix.retinet.smile.SplashScreenActivity;

public class SplashToastRunnable implements Runnable {

    final SplashScreenActivity activity;
    private final String message;

    public SplashToastRunnable(SplashScreenActivity splashScreenActivity, String message) {
        this.activity = splashScreenActivity;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a Looper, such as the UI thread; the application
        // context is used here.
        Toast.makeText(activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT).show();
    }
}
