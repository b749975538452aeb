/*
 * Runnable that asks the given splash activity to show its welcome screen whenever the runnable is
 * executed.
 */
package unnamed;

import com.lorsalix.retinet.smile.SplashScreenActivity;

public class SplashScreenRunnable implements Runnable {

    final SplashScreenActivity activity;

    public SplashScreenRunnable(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showWelcome();
    }

}
