/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a background thread and saves it as a
 * WAV, packed into a JAR at the record file's path and embedded into a media file. startRecording
 * stores the save options and calls startCapture, which stops any earlier session, creates the
 * AudioRecord shared by all instances and starts a thread running recordLoop to fill rawAudio.
 * finishRecording stops capture and submits a PostProcessTask to the shared single-thread
 * executor. That task calls buildWaveOutput, saveWavFile, addWavToMedia and, when updateStore is
 * set, updateMediaStore, in that order. waitForSave blocks for the task's result.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AudioCaptureRecorder {
    private static final String TAG = "RecordAudio";
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private static final int AUDIO_SAMPLING_RATE = 16000;
    private static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Initial capacity of rawAudio: at 32000 bytes per second it holds 10 seconds before the
     * stream has to grow.
     */
    private static final int AUDIO_DEFAULT_BUFFER_SIZE = 320000;
    /**
     * Size of the canonical PCM WAV header built by writeWavHeader; the RIFF size field subtracts
     * 8 of these bytes for its own id and size.
     */
    private static final int AUDIO_HEADER_LENGTH = 44;
    private static final int RIFF_BITS_PER_SAMPLE = 16;
    /**
     * Passed as the header's byte rate: 16000 samples/s × 1 channel × 2 bytes = 32000 bytes per
     * second.
     */
    private static final int AUDIO_BIT_RATE = 32000;

    /**
     * Static, so every instance shares one recorder; stopCapture and releaseRecorder clear it, and
     * recordLoop stops when it becomes null.
     */
    private static AudioRecord audioRecord = null;
    /**
     * One worker thread for all instances, so saves run one at a time in submission order.
     */
    private static ExecutorService executor = null;
    private Context context = null;
    /**
     * Minimum AudioRecord buffer for the fixed format, also used as the chunk size for reading and
     * copying audio.
     */
    private int bufferSize = 0;
    private Thread recordingThread = null;
    private boolean recording = false;
    private File recordFile = null;
    private File wavFile = null;
    private XmpImageFile mediaFile = null;
    private boolean embedWav = true;
    private boolean asyncSave = false;
    private boolean updateStore = false;
    private UUID requestedUuid = null;
    /**
     * UUID the media file ends up with, set in addWavToMedia; null until a save reaches that step.
     */
    private UUID mediaUuid = null;
    /**
     * PCM bytes appended by the recording thread, reset by each successful startCapture and copied
     * behind the header by buildWaveOutput.
     */
    private ByteArrayOutputStream rawAudio
        = new ByteArrayOutputStream(getMaxBufferSize());
    private ByteArrayOutputStream waveOutput = null;
    /**
     * Header plus PCM from buildWaveOutput, read by saveWavFile and addWavToMedia, which rewind it
     * with reset.
     */
    private ByteArrayInputStream waveStream = null;
    private ByteArrayInputStream savedWave = null;
    Future<Boolean> saveFuture = null;

    public AudioCaptureRecorder(Context context) {
        this.context = context;
        bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLING_RATE, AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT);
        // Created by the first instance, or again after shutdownExecutor has cleared it.
        if(executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public static final int getMaxBufferSize() {
        return AUDIO_DEFAULT_BUFFER_SIZE;
    }

    /**
     * Rewrites the media file's XML so its UUID matches mediaUuid, keeping the other parsed
     * values. Parse exceptions are only printed, so a malformed or null stream still yields a
     * request stream from whatever the parser holds. mediaUuid must be set first, which
     * addWavToMedia does before calling this.
     */
    private InputStream buildMetadataStream(InputStream xmlStream) {
        AnnotationParser parser = new AnnotationParser();
        if(xmlStream != null) {
            try {
                parser.parse(xmlStream);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A parsed UUID that differs only in letter case counts as matching and is not logged.
        if(!parser.getUuid().isEmpty() &&
                ! parser.getUuid().equalsIgnoreCase(mediaUuid.toString())) {
            Log.w(TAG, String.format("JPEG UUID %s mismatches final media UUID %s. Overwriting...",
                    parser.getUuid(), mediaUuid.toString()));
        }
        // The stored email is kept, and the record file name is empty when no record file was
        // given.
        String recordFileName = recordFile != null ? recordFile.getName() : "";
        // The only caller runs this when embedWav is true, so setRasasrRequested always receives
        // true here.
        parser.setUuid(mediaUuid.toString())
                .setRasasrRequested(embedWav);
        return ImageUtils.buildRequestStream(parser, parser.getEmail(), recordFileName,
                RuntimeSettings.getStatusText(), RuntimeSettings.getStatusCode());

    }

    /**
     * Builds the 44-byte header in its own buffer and writes it to output in one call; the int and
     * short fields take 4 and 2 bytes from StreamUtils.
     */
    private void writeWavHeader(OutputStream output, int audioLength,
                               long sampleRate, int channels, long byteRate)
            throws IOException {
        ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(AUDIO_HEADER_LENGTH);
        DataOutputStream headerWriter = new DataOutputStream(headerOutputStream);

        int blockAlign = channels * RIFF_BITS_PER_SAMPLE / 8;
        // The RIFF size excludes the 8-byte RIFF id and size: 32000 bytes of audio give 32036.
        int totalDataLen = audioLength + AUDIO_HEADER_LENGTH - 8;

        headerWriter.writeBytes("RIFF"); // ChunkID
        headerWriter.write(StreamUtils.intToBytes(totalDataLen), 0, 4); // ChunkSize
        headerWriter.writeBytes("WAVE"); // Format
        headerWriter.writeBytes("fmt "); // Subchunk1ID
        headerWriter.write(StreamUtils.intToBytes(16), 0, 4); // Subchunk1Size
        headerWriter.write(StreamUtils.shortToBytes((short) 1), 0, 2); // AudioFormat
        headerWriter.write(StreamUtils.shortToBytes((short) channels), 0, 2); // NumChannels
        headerWriter.write(StreamUtils.intToBytes((int) sampleRate), 0, 4); // SampleRate
        headerWriter.write(StreamUtils.intToBytes((int) byteRate), 0, 4); // ByteRate
        headerWriter.write(StreamUtils.shortToBytes((short) blockAlign), 0, 2); // BlockAlign
        headerWriter.write(StreamUtils.shortToBytes((short) RIFF_BITS_PER_SAMPLE), 0, 2); // BitsPerSample
        headerWriter.writeBytes("data"); // Subchunk2ID
        headerWriter.write(StreamUtils.intToBytes(audioLength), 0, 4); // Subchunk2Size
        // data follows immediately after the header
        output.write(headerOutputStream.toByteArray(), 0, headerOutputStream.size());
    }

    /**
     * Release the shared audio recorder instance.
     */
    public static void releaseRecorder() {
        // Affects every instance, since the recorder is static; a running recordLoop stops at its
        // next check.
        if(audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Shut down the shared post-processing executor.
     */
    public static void shutdownExecutor() {
        // Saves already submitted still run after shutdown. Until a constructor creates a new
        // executor, finishRecording cannot submit and returns false.
        if(executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * (Re)setup audio recording session.
     * @return The shared recorder.
     */
    private AudioRecord createRecorder() {
        // Reuses an existing shared recorder; startCapture calls stopCapture first, so normally a
        // new one is built. Construction can still yield an uninitialized recorder, which
        // startCapture detects with getState.
        if(audioRecord == null) {
            Log.d(TAG, String.format("Creating Audio Record with buffer size of %d bytes...", bufferSize));
            audioRecord = new AudioRecord(
                    AUDIO_SOURCE, AUDIO_SAMPLING_RATE, AUDIO_CHANNEL_CONFIG,
                    AUDIO_FORMAT, bufferSize
            );
            Log.d(TAG, String.format("Created Audio Record being %s).",
                    audioRecord));
        }
        return audioRecord;
    }

    /**
     * Packs the WAV under the record file's name into a JAR saved to wavFile, the record file
     * itself. Requires waveStream from buildWaveOutput. The resets rewind it so the whole WAV is
     * packed even if it was read earlier, and embedded whole by addWavToMedia afterwards.
     */
    final void saveWavFile() {
        if(recordFile == null) {
            Log.d(TAG, "No record file is defined. Skipped saving WAV output to JAR.");
        } else {
            JarBuilder jar = new JarBuilder();
            waveStream.reset();
            jar.putStream(waveStream, recordFile.getName());
            waveStream.reset();
            jar.saveToFile(wavFile);
            savedWave = jar.toInputStream();
        }
    }

    /**
     * Embeds the WAV into the media file and returns the result of closing it, or false with no
     * media file or no WAV. An existing media UUID always wins and a different requested one is
     * only logged; otherwise the requested UUID is used, generating and remembering one when none
     * was given.
     */
    final boolean addWavToMedia() {
        boolean result = false;
        if(mediaFile == null || waveStream == null) {
            Log.d(TAG, "No media file is defined. Skipped adding WAV output in media file.");
        } else {
            mediaUuid = mediaFile.getUuid();
            if(mediaUuid == null) {
                if(requestedUuid == null) {
                    requestedUuid = UuidGenerator.getInstance().nextUuid();
                }
                mediaUuid = requestedUuid;
                mediaFile.setUuid(mediaUuid);
            } else if(!mediaUuid.equals(requestedUuid)){
                Log.w(TAG, String.format("Media file has UUID %s different from specified UUID %s. No UUID change.",
                        mediaUuid, requestedUuid));
            }
            mediaFile.setSpeechStream(waveStream);
            // Metadata is rebuilt only with embedWav; mediaUuid is already set here, which
            // buildMetadataStream needs.
            if (embedWav) {
                InputStream xmlStream = mediaFile.getXmlStream();
                xmlStream = buildMetadataStream(xmlStream);
                mediaFile.setXmlStream(xmlStream);
            }
            result = mediaFile.close();
            // reset rewinds to the start, and closing a ByteArrayInputStream has no effect, so the
            // stream stays readable.
            waveStream.reset();
            try {
                waveStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs on the recording thread until recording is cleared, stopCapture releases the shared
     * recorder or a read fails. Audio is appended to rawAudio one bufferSize chunk at a time.
     */
    final void recordLoop() {
        byte[] audioData = new byte[bufferSize];
        if(rawAudio != null) {
            int bytesRead;
            AudioRecord recorder;
            // The shared recorder is read once per chunk, as stopCapture may clear it meanwhile.
            while(recording && ((recorder = audioRecord) != null)) {
                bytesRead = recorder.read(audioData, 0, audioData.length);
                // AudioRecord.read returns a negative error code on failure; a zero-length read
                // appends nothing and the loop goes on.
                if(bytesRead < 0) {
                    break;
                }
                rawAudio.write(audioData, 0, bytesRead);
            }
        }
    }

    /**
     * Turn on various audio signal processing modes of the active recorder (if API is supported).
     */
    @SuppressLint("NewApi")
    private void enableAudioEffects() {
        // Must run after createRecorder, as it reads the shared recorder's session id. Each create
        // returns null when the device lacks that effect, so only the available ones are logged.
        Log.d(TAG, String.format("enableAudioModes detected running android SDK %d. "
                + "(Minimum SDK %d needed)", Build.VERSION.SDK_INT, Build.VERSION_CODES.JELLY_BEAN));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NoiseSuppressor suppressor =
                    NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if(suppressor != null) {
                Log.d(TAG, "NoiseSuppressor enabled.");
            }

            AutomaticGainControl gainControl =
                    AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if(gainControl != null) {
                Log.d(TAG, "AutomaticGainControl enabled.");
            }

            AcousticEchoCanceler echoCanceler =
                    AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if(echoCanceler != null) {
                Log.d(TAG, "AcousticEchoCanceler enabled.");
            }
        }
    }

    /**
     * Copies rawAudio behind a WAV header into waveOutput and exposes the result as waveStream.
     * Example: 3 seconds are 96000 raw bytes, giving waveLength 96044 and a RIFF size of 96036. An
     * IOException is only printed, leaving waveStream as it was.
     */
    final void buildWaveOutput() {
        byte[] buf = new byte[bufferSize];
        ByteArrayInputStream rawStream = new ByteArrayInputStream(rawAudio.toByteArray(), 0, rawAudio.size());
        int rawLength;
        int waveLength;
        int bytesRead;
        rawLength = rawAudio.size();
        waveLength = rawLength + AUDIO_HEADER_LENGTH;
        Log.i(TAG, String.format("Wave output size: %d", waveLength));
        waveOutput = new ByteArrayOutputStream(waveLength);
        try {
            writeWavHeader(
                    waveOutput,
                    rawLength,
                    AUDIO_SAMPLING_RATE,
                    1,
                    AUDIO_BIT_RATE
            );
            do {
                bytesRead = rawStream.read(buf);
                if(bytesRead == -1) {
                    break;
                }
                waveOutput.write(buf, 0, bytesRead);
            } while(true);
            rawStream.close();
            waveStream = new ByteArrayInputStream(waveOutput.toByteArray(), 0, waveOutput.size());
            waveOutput.close();
            // Closing a ByteArrayOutputStream has no effect, so rawAudio can still be reset and
            // reused by the next startCapture.
            rawAudio.close();
        } catch(IOException ioE) {
            ioE.printStackTrace();
        }
    }

    public boolean startRecordingToUri(File recordFile, Uri mediaUri, UUID requestedUuid, boolean embedWav, boolean asyncSave, boolean updateStore) {
        File mediaFile = MediaStoreHelper.getFileForUri(context, mediaUri);
        return startRecording(recordFile, mediaFile, requestedUuid, embedWav, asyncSave, updateStore);
    }

    /**
     * Stores the options used later by the save, then starts capture. Returns false only when the
     * recorder could not be created or initialized.
     */
    public boolean startRecording(File recordFile, File mediaFile, UUID requestedUuid, boolean embedWav, boolean asyncSave, boolean updateStore) {
        this.recordFile = recordFile;
        this.wavFile = recordFile;
        // With no media file, addWavToMedia skips embedding and the save reports false.
        if(mediaFile != null) {
            this.mediaFile = new XmpImageFile(mediaFile);
        } else {
            this.mediaFile = null;
        }
        this.requestedUuid = requestedUuid;
        this.embedWav = embedWav;
        this.asyncSave = asyncSave;
        this.updateStore = updateStore;
        return startCapture();
    }

    /**
     * Returns false when output is discarded, no capture was running or submission fails. With
     * asyncSave it returns true once the task is queued; otherwise it returns the embedding result
     * from waitForSave.
     */
    public boolean finishRecording(boolean discardOutput) {
        boolean result = true;
        // Read before stopCapture clears the flag, so only a capture that was running gets saved.
        boolean isRecording = recording;
        stopCapture();
        if(!discardOutput && isRecording) {
            PostProcessTask task = new PostProcessTask(this, updateStore);
            try {
                saveFuture = executor.submit((Callable) task);
            } catch (Exception e) {
                Log.w(TAG, String.format("Problem post-handling recorded audio output: %s: [%s, %s]: %s",
                        e.getClass().getName(), e.getCause(), e.getMessage(), e.getStackTrace()));
                return false;
            }
            if(!asyncSave) {
                result = waitForSave();
            }
        } else {
            result = false;
        }
        return result;
    }

    @SuppressLint("NewApi")
    protected boolean startCapture() {
        boolean result = false;
        Log.d(TAG, String.format("Starting recording (%s).", audioRecord));
        // Ends any earlier session and joins its thread, so nothing writes rawAudio while it is
        // reset below.
        stopCapture();
        audioRecord = createRecorder();
        if(audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "Audio recorder failed to be created.");
            releaseRecorder();
        } else {
            Log.d(TAG, String.format("Starting recorder %s with initialized state being %d.",
                    audioRecord, audioRecord.getState()));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(TAG, String.format("Starting recorder %s with audio session id %d.",
                        audioRecord, audioRecord.getAudioSessionId()));
            }
            enableAudioEffects();
            rawAudio.reset();
            audioRecord.startRecording();
            // Set before the thread starts, otherwise recordLoop would exit at once.
            recording = true;
            recordingThread = new Thread(new RecordingRunnable(this),
                    "RecordAudio Thread");
            recordingThread.start();
            result = true;
            Log.d(TAG, "Recording thread started.");
        }
        return result;
    }

    /**
     * Only the flag is cleared when no recorder exists, which lets startCapture call this first.
     * Clearing recording before stop lets recordLoop leave after its current read.
     */
    protected void stopCapture() {
        recording = false;
        if(audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            // The recording thread's last chunk must land in rawAudio before it is saved or reset.
            if(recordingThread != null) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recordingThread = null;
        }
    }

    /**
     * Registers the media file with the content resolver through MediaStoreHelper and returns
     * whether that worked; the save task calls it only when updateStore is set.
     */
    public boolean updateMediaStore() {
        boolean result = false;
        File mediaJpeg = mediaFile.getFile();
        String mediaPath = mediaJpeg != null ? mediaJpeg.getAbsolutePath() : null;
        if(!MediaStoreHelper.insertImageFile(context.getContentResolver(), mediaJpeg)) {
            Log.w(TAG, String.format("Unable to update %s to media store.", mediaPath));
        } else {
            result = true;
            Log.d(TAG, String.format("Updated %s to media store.",
                    mediaPath));
        }
        return result;
    }

    /**
     * Blocks until the last submitted save ends. Returns false with no save, on interruption, on a
     * task exception or when embedding failed; repeated calls give the same result.
     */
    public final boolean waitForSave() {
        boolean result = false;
        if(saveFuture != null) {
            Boolean saved = null;
            try {
                saved = saveFuture.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            result = saved != null && saved.booleanValue();
        }
        return result;
    }

    public UUID getMediaUuid() {
        return mediaUuid;
    }
}
