package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Fires no trigger; leaving needs a preview result or a back press.
 */
class CameraPreviewListener implements akj {

    final SmileStateMachine stateMachine;

    CameraPreviewListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).c();
    }
}
