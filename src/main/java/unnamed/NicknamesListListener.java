/*
 * Entry action for VIEWING_NICKNAMES_LIST that calls viewNicknamesList on the MainActivity context
 * and queues nothing, so the machine waits for cancel or back.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class NicknamesListListener implements Action {

    final SmileStateMachine stateMachine;

    NicknamesListListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).viewNicknamesList();
    }
}
