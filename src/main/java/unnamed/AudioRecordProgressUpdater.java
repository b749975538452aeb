/*
 * Runnable posted by AudioRecordProgressTask that copies the activity's progress value into its
 * progress bar, reaching the activity through the task's field.
 */
package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

class AudioRecordProgressUpdater implements Runnable {
    final AudioRecordProgressTask task;

    AudioRecordProgressUpdater(AudioRecordProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AudioRecordActivity.getProgressBar(task.activity).setProgress(AudioRecordActivity.getProgressValue(task.activity));
    }
}
