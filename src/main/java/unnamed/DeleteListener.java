/*
 * Entry action for DELETING_MEDIA: calls deleteMedia on the MainActivity context, then queues
 * DELETED_MEDIA, which returns the machine to PREPARING_SESSION once the handler processes it.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class DeleteListener implements Action {

    final SmileStateMachine stateMachine;

    DeleteListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).deleteMedia();
        try {
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.DELETED_MEDIA);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
