package unnamed;

import com.lorsalix.retinet.smile.AudioRecordActivity;

import java.util.UUID;

class AudioRecordUpdateTask implements Runnable {
    final AudioRecordUpdateTimerTask task;

    AudioRecordUpdateTask(AudioRecordUpdateTimerTask timerTask) {
        this.task = timerTask;
    }

    @Override
    public void run() {
        // Prepare the recorder
        AudioRecordActivity.prepareRecording(task.activity);
        // Must follow prepareRecording; starts with the current recording flag and output path.
        AudioRecordActivity.startRecording(task.activity, AudioRecordActivity.isRecording(task.activity), AudioRecordActivity.getOutputPath(task.activity));

        AudioRecordActivity.setRecordingInfo(task.activity, AudioRecordActivity.getRecorder(task.activity).lookupEntry(AudioRecordActivity.isRecording(task.activity)));
        // The recorder's UUID is kept only when hasUuid holds; otherwise any earlier UUID is
        // cleared to null.
        if (AudioRecordActivity.hasUuid(task.activity)) {
            AudioRecordActivity.setRecordingUuid(task.activity, AudioRecordActivity.getRecorder(task.activity).getUuid());
        }
        else {
            AudioRecordActivity.setRecordingUuid(task.activity, (UUID)null);
        }
        // Called last, once info and UUID are both set.
        AudioRecordActivity.onRecordingStarted(task.activity);
    }
}
