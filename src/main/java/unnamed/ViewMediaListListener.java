package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Fires no trigger; a media CANCEL or back leaves this state.
 */
class ViewMediaListListener implements akj {

    final SmileStateMachine stateMachine;

    ViewMediaListListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).g();
    }
}
