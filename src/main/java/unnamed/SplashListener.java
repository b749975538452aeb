package unnamed;

import android.util.Log;

/**
 * This listener only logs. SHOWN_SPLASH comes from the initial lastTrigger when start() runs.
 */
class SplashListener implements akj {
    final SmileStateMachine stateMachine;

    SplashListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }
    @Override
    public void a() {
        Log.i("SmileStateMachine", "Splash shown");
    }
}
