/*
 * Entry action for SHOWING_SPLASH that only logs; it queues no trigger, so the machine stays there
 * until SHOWN_SPLASH is fired.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import android.util.Log;

class SplashListener implements Action {
    final SmileStateMachine stateMachine;

    SplashListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }
    @Override
    public void doIt() {
        Log.i("SmileStateMachine", "Splash shown");
    }
}
