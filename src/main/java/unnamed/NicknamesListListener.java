package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Fires no trigger; a nicknames CANCEL or back leaves this state.
 */
class NicknamesListListener implements akj {

    final SmileStateMachine stateMachine;

    NicknamesListListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).h();
    }
}
