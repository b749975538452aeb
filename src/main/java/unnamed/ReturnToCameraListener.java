package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * This is the entry action of TERMINATING, and the cast throws unless the context is a
 * MainActivity.
 */
class ReturnToCameraListener implements akj {
    final SmileStateMachine stateMachine;

    ReturnToCameraListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).i();
    }
}
