/*
 * Entry action for PREPARING_SESSION, also run on back re-entry: calls startNewSession on the
 * MainActivity context, then queues PREPARED_SESSION so the handler moves on to CAMERA_PREVIEW.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class PreparedListener implements Action {

    final SmileStateMachine stateMachine;

    PreparedListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).startNewSession();
        try {
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.PREPARED_SESSION);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
