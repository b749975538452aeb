package unnamed;

/**
 * Run the capture loop of a recorder on the recording thread.
 */
class RecordingRunnable implements Runnable {
    final AudioCaptureRecorder recorder;

    RecordingRunnable(AudioCaptureRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run()  {
        // Returns once recording stops or the shared recorder is released.
        recorder.recordLoop();
    }
}
