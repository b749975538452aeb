/*
 * Runs a recorder's save steps in order: wrap the raw audio as WAV, write the record JAR, embed
 * the WAV into the media file, then optionally register that file with the media store.
 */
package unnamed;

public class BaseSaveTask implements Runnable {
    final AudioCaptureRecorder recorder;
    private boolean saved;
    private boolean updateStore;

    public final boolean isSaved() {
        return saved;
    }

    public BaseSaveTask(AudioCaptureRecorder recorder, boolean update) {
        this.recorder = recorder;
        saved = false;
        updateStore = update;
    }

    @Override
    public void run() {
        recorder.buildWaveOutput();
        recorder.saveWavFile();
        saved = recorder.addWavToMedia();
        if(updateStore) {
            recorder.updateMediaStore();
        }
    }
}
