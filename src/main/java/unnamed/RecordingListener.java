package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Fires no trigger; onAudioRecordingDone decides the next state.
 */
class RecordingListener implements akj {

    final SmileStateMachine stateMachine;

    RecordingListener(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void a() {
        ((MainActivity) stateMachine.context).d();
    }
}
