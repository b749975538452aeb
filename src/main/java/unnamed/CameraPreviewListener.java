/*
 * Entry action for CAMERA_PREVIEW that calls startCameraPreview on the machine's context, which
 * must be a MainActivity or the cast fails.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class CameraPreviewListener implements Action {

    final SmileStateMachine stateMachine;

    CameraPreviewListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).startCameraPreview();
    }
}
