/*
 * Adapts the save steps to Callable so the executor returns a Future holding whether the WAV was
 * embedded into the media file.
 */
package unnamed;

import java.util.concurrent.Callable;

public class PostProcessTask extends BaseSaveTask implements Callable {
    final AudioCaptureRecorder recorder;

    public PostProcessTask(AudioCaptureRecorder recorder, boolean update) {
        super(recorder, update);
        this.recorder = recorder;
    }

    public Boolean execute() {
        run();
        return isSaved();
    }

    @Override
    public Object call() {
        return execute();
    }
}
