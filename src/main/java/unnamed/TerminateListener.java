/*
 * Entry action for TERMINATING that calls terminateApp on the MainActivity context; back re-enters
 * TERMINATING and calls it again.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class TerminateListener implements Action {
    final SmileStateMachine stateMachine;

    TerminateListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).terminateApp();
    }
}
