/*
 * Entry action for RECORDING_AUDIO that calls startAudioRecording; the machine then waits for
 * onAudioRecordingDone to pick the next trigger.
 */
package unnamed;

import com.github.oxo42.stateless4j.delegates.Action;
import com.lorsalix.retinet.smile.MainActivity;

class RecordingListener implements Action {

    final SmileStateMachine stateMachine;

    RecordingListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void doIt() {
        ((MainActivity) stateMachine.context).startAudioRecording();
    }
}
