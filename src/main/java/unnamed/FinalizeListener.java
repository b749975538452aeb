package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

class FinalizeListener implements akj {

    final SmileStateMachine stateMachine;

    FinalizeListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).e();
        try {
            // Queued after the activity call, so the flow returns to PREPARING_SESSION without
            // waiting for input.
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.FINALIZED_MEDIA_NO_AUDIO);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
