package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

class DeleteListener implements akj {

    final SmileStateMachine stateMachine;

    DeleteListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).f();
        try {
            // Queued after the activity call, returning the flow to PREPARING_SESSION without
            // further input.
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.DELETED_MEDIA);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
