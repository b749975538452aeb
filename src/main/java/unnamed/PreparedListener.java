package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

class PreparedListener implements akj {

    final SmileStateMachine stateMachine;

    PreparedListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).b();
        try {
            // Queued on every entry, so each return here proceeds on to CAMERA_PREVIEW.
            SmileStateMachine.fireTrigger(stateMachine, SmileTrigger.PREPARED_SESSION);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
