/*
 * Entry action for VIEWING_MEDIA_LIST that calls viewMediaList on the MainActivity context; it
 * queues nothing, so cancel or back leaves.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class ViewMediaListListener implements Action {

    final SmileStateMachine stateMachine;

    ViewMediaListListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).viewMediaList();
    }
}
