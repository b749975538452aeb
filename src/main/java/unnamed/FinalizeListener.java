/*
 * Entry action for FINALIZING_MEDIA_NO_AUDIO: calls finalizeMedia on the MainActivity context,
 * then queues FINALIZED_MEDIA_NO_AUDIO so the handler later moves the machine to
 * PREPARING_SESSION.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class FinalizeListener implements Action {

    final SmileStateMachine stateMachine;

    FinalizeListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).finalizeMedia();
        try {
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.FINALIZED_MEDIA_NO_AUDIO);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
