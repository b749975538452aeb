package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

class InitializedListener implements akj {

    final SmileStateMachine stateMachine;

    InitializedListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).a();
        try {
            // The trigger is queued rather than run inline, moving to PREPARING_SESSION after the
            // activity call.
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.INITIALIZED);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
