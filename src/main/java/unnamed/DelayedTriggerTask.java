/*
 * Runs on a Timer thread once start's 1500 ms camera-preview wait ends uncancelled; it rebuilds
 * the machine at the pre-trigger state and replays the last trigger with no further wait.
 */
package unnamed;

import android.util.Log;

import java.util.TimerTask;

class DelayedTriggerTask extends TimerTask {

    final SmileStateMachine stateMachine;

    DelayedTriggerTask(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void run() {
        Log.d("SmileStateMachine", "No expected activity result appears returned. Perform trigger.");
        stateMachine.restartCurrentState();
        stateMachine.start();
    }
}
