/*
 * Entry action for INITIALIZING: calls initialize on the MainActivity context, then queues
 * INITIALIZED, moving the machine to PREPARING_SESSION on a later handler pass; queueing errors
 * are only printed.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class InitializedListener implements Action {

    final SmileStateMachine stateMachine;

    InitializedListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).initialize();
        try {
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.INITIALIZED);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
