/*
 * Tests AudioRecordActivity and the classes behind it. A voice note is recorded after a countdown
 * or at once, ended by Stop, by the time limit, by Back or by a failing microphone, and saved as
 * WAV audio inside the JPEG's extended XMP. Each test gets a fresh 64×48 JPEG named after the
 * fixed UUID, with ToneMicrophone and MediaStoreProvider installed. Timers run in real time, so
 * waitFor idles the main looper in a loop with a deadline. The background save is awaited by
 * reading the speech stream until it appears. AudioCaptureRecorder, AudioPlayer and the WAV header
 * layout are also checked directly, without the activity.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaStoreProvider;
import stubs.ToneMicrophone;
import unnamed.AudioCaptureRecorder;
import unnamed.AudioPlayer;
import unnamed.JarBuilder;
import unnamed.MediaStoreHelper;
import unnamed.RuntimeSettings;
import unnamed.StreamUtils;
import unnamed.XmpImageFile;

/**
 * Voice notes: recording one into the picture (AudioRecordActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sent as annotation_media_uuid. The result intent and the UUID stored in the JPEG's XMP are
     * compared against it.
     */
    private static final UUID ID = UUID.fromString("3d2c1b0a-9f8e-4d7c-8b6a-5f4e3d2c1b0a");

    private File photo;
    private ActivityController<AudioRecordActivity> controller;
    private AudioRecordActivity activity;

    @Before
    public void setUp() throws IOException {
        ToneMicrophone.install();
        MediaStoreProvider.install();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xFF8800);
        photo = folder.newFile("image-" + ID + ".jpg");
        // ImageIO.write returns false when no writer exists for the format, so this checks that
        // the photo really is a JPEG before any test uses it.
        assertTrue(ImageIO.write(image, "jpg", photo));
    }

    @After
    public void tearDown() {
        // One test lowers the static limit to 1500 ms. Restoring 10000 keeps that shorter limit
        // from cutting later tests' recordings short.
        RuntimeSettings.maxRecordingMillis = 10000;
        // Tests that ended through finishAndDestroy have already destroyed the activity, so only
        // one still alive is taken down here.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The extras MainActivity.startAudioRecording() sends. */
    private Intent captureIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class);
        intent.putExtra("annotation_media_uuid", ID.toString());
        intent.putExtra("annotation_media_file", photo.getAbsolutePath());
        intent.putExtra("annotation_is_requested", true);
        intent.putExtra("annotation_is_audio_output_in_background", true);
        intent.putExtra("annotation_is_update_to_media_store", true);
        intent.putExtra("is_handle_delete_media_request", true);
        return intent;
    }

    /** The extras AbstractMediaViewActivity.launchAudioRecord() sends. */
    private Intent viewerIntent() {
        // Same extras as the capture path, minus is_handle_delete_media_request and plus
        // has_delete_media_control false. The re-record test expects the delete button to be
        // INVISIBLE as a result.
        Intent intent = captureIntent();
        intent.removeExtra("is_handle_delete_media_request");
        return intent.putExtra("has_delete_media_control", false);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its countdown and
        // buttons are live when the test continues.
        controller = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds; the timers work in real time. */
    private static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Each round idles the looper before checking, so callbacks posted by the real-time timers
        // get to run. The 20 ms sleep lets real time pass. Once the deadline passes, the assert
        // fails with the label naming what was awaited.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean recording() {
        // Recording state is read from the buttons alone: Stop shown and Start gone.
        return view(R.id.imagebutton_annot_stop).getVisibility() == View.VISIBLE
                && view(R.id.imagebutton_annot_start).getVisibility() == View.GONE;
    }

    private void waitForRecording() throws Exception {
        waitFor("recording", new Callable<Boolean>() {
            public Boolean call() { return recording(); }
        }, 5000);
    }

    /** Waits for the activity to finish, destroys it (which saves or drops the audio). */
    private void finishAndDestroy() throws Exception {
        waitFor("finish", new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        }, 15000);
        // The lifecycle is walked in order, pause then stop then destroy, rather than jumping
        // straight to destroy.
        controller.pause().stop().destroy();
    }

    /** The voice note in the JPEG's extended XMP, once the background save wrote it. */
    private byte[] waitForSpeech() throws Exception {
        // A one-element array lets the anonymous Callable pass out the note it last read, so the
        // bytes are not read a second time after the wait.
        final byte[][] speech = new byte[1][];
        waitFor("voice note in the JPEG", new Callable<Boolean>() {
            public Boolean call() {
                speech[0] = speech();
                return speech[0] != null;
            }
        }, 10000);
        return speech[0];
    }

    /** Null while there is none; the background save may be rewriting the file. */
    private byte[] speech() {
        try {
            InputStream in = new XmpImageFile(photo).getSpeechStream();
            // A null stream means the JPEG holds no note yet.
            return in == null ? null : StreamUtils.toByteArray(in);
        } catch (RuntimeException rewriting) {
            return null;
        }
    }

    /** Checks the WAV header: 16 kHz mono 16-bit PCM; returns the seconds of audio. */
    private static double wavSeconds(byte[] wav) {
        Charset ascii = Charset.forName("US-ASCII");
        // Reads fixed offsets of the 44-byte canonical header. The channel count at 22 must be 1,
        // the sample rate at 24 must be 16000, bits per sample at 34 must be 16, and the data size
        // at 40 must equal every byte after the header.
        assertEquals("RIFF", new String(wav, 0, 4, ascii));
        assertEquals("WAVE", new String(wav, 8, 4, ascii));
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, b.getShort(22));
        assertEquals(16000, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals(wav.length - 44, b.getInt(40));
        // Seconds are data bytes divided by BYTES_PER_SECOND. For example, tone(3) holds 3 ×
        // BYTES_PER_SECOND data bytes and so gives 3.0.
        return (wav.length - 44) / (double) ToneMicrophone.BYTES_PER_SECOND;
    }

    private String xml() {
        return new String(StreamUtils.toByteArray(new XmpImageFile(photo).getXmlStream()), Charset.forName("UTF-8"));
    }

    /** J11: after the countdown the note records until Stop and lands in the JPEG; RESULT_OK. */
    @Test
    public void countdownRecordsUntilStopIntoTheJpeg() throws Exception {
        // begin is taken before start(), so the countdown measurement also covers activity setup.
        long begin = System.currentTimeMillis();
        start(captureIntent());
        waitForRecording();
        long recordingSeen = System.currentTimeMillis();
        // A gap of at least 900 ms between start and the buttons switching proves recording did
        // not begin at once.
        assertTrue("the countdown lasts one tick", recordingSeen - begin >= 900);
        assertEquals(activity.getString(R.string.textview_recording_final_hint),
                ((TextView) view(R.id.textview_recording_hint)).getText().toString());
        // Records about 1.2 s more before Stop, so the length bounds below test a real span of
        // audio.
        Thread.sleep(1200);
        long stop = System.currentTimeMillis();
        view(R.id.imagebutton_annot_stop).performClick();
        finishAndDestroy();
        long destroyed = System.currentTimeMillis();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID.toString(), shadowOf(activity).getResultIntent().getStringExtra("annotation_media_uuid"));
        double seconds = wavSeconds(waitForSpeech());
        // The note must cover at least the span from when recording was seen to Stop, minus 0.3 s
        // of slack for polling delay. It must be no longer than the whole time from start to
        // destroy. For example, seen at 1.0 s and stopped at 2.2 s needs at least 0.9 s of audio.
        assertTrue("recorded " + seconds + " s", seconds >= (stop - recordingSeen) / 1000.0 - 0.3);
        assertTrue("recorded " + seconds + " s", seconds <= (destroyed - begin) / 1000.0);
        assertEquals(ID, new XmpImageFile(photo).getUuid());
        // The XMP packet must contain the IsASRRequested property, checked as plain text in the
        // XML.
        assertTrue(xml(), xml().contains("IsASRRequested"));
        // With annotation_is_update_to_media_store set, the photo must get a MediaStore row. The
        // check treats any negative id as not yet added.
        waitFor("the MediaStore row", new Callable<Boolean>() {
            public Boolean call() { return MediaStoreHelper.getMediaId(activity.getContentResolver(), photo) >= 0; }
        }, 5000);
    }

    /** Start skips the countdown: recording begins at once; the time limit ends it. */
    @Test
    public void startButtonRecordsAtOnceUntilTheTimeLimit() throws Exception {
        // 1.5 s limit: with no Stop press, only the limit can end this recording.
        RuntimeSettings.maxRecordingMillis = 1500;
        start(captureIntent());
        view(R.id.imagebutton_annot_start).performClick();
        // One idle is enough, because the Start click must switch the buttons at once, with no
        // countdown to wait out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recording());
        finishAndDestroy();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        double seconds = wavSeconds(waitForSpeech());
        // The note must land between 1.25 and 2.5 s, leaving slack on both sides of the 1.5 s
        // limit for real-time timer jitter.
        assertTrue("recorded " + seconds + " s", seconds >= 1.25 && seconds <= 2.5);
    }

    /** Skip while recording stops it and drops the audio. */
    @Test
    public void skipWhileRecordingDropsTheAudio() throws Exception {
        start(captureIntent());
        view(R.id.imagebutton_annot_start).performClick();
        waitForRecording();
        Thread.sleep(500);
        // Back while recording is the skip. It must give RESULT_CANCELED and leave no note in the
        // JPEG.
        activity.onBackPressed();
        finishAndDestroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Half a second gives any background write time to appear before the file is checked to
        // hold no note.
        Thread.sleep(500);
        assertNull(speech());
    }

    /** J13: re-recording from the viewer replaces the note and keeps the picture's UUID. */
    @Test
    public void viewerReRecordReplacesTheNote() throws Exception {
        // Seeds the JPEG with the UUID and a 3 s note. The new note can then be told apart by
        // being under 2 s long.
        XmpImageFile jpeg = new XmpImageFile(photo);
        jpeg.setUuid(ID);
        jpeg.setSpeechStream(new ByteArrayInputStream(tone(3)));
        assertTrue(jpeg.close());

        start(viewerIntent());
        // has_delete_media_control false must hide the delete button, yet keep its space
        // (INVISIBLE rather than GONE).
        assertEquals(View.INVISIBLE, view(R.id.imagebutton_delete_media).getVisibility());
        view(R.id.imagebutton_annot_start).performClick();
        waitForRecording();
        Thread.sleep(500);
        view(R.id.imagebutton_annot_stop).performClick();
        finishAndDestroy();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID.toString(), shadowOf(activity).getResultIntent().getStringExtra("annotation_media_uuid"));
        waitFor("the new note", new Callable<Boolean>() {
            public Boolean call() {
                byte[] wav = speech();
                // Polls until the stored note is shorter than 2 s, which means the 3 s seed has
                // been replaced.
                return wav != null && wavSeconds(wav) < 2;
            }
        }, 10000);
        assertEquals(ID, new XmpImageFile(photo).getUuid());
    }

    /** A record file given to the recorder gets the note, packed as a JAR entry of its name. */
    @Test
    public void recorderPacksTheNoteIntoTheRecordFile() throws Exception {
        File note = new File(folder.getRoot(), "note.wav");
        AudioCaptureRecorder recorder = new AudioCaptureRecorder(RuntimeEnvironment.getApplication());
        // With a record file given, the note goes into the photo's XMP and into note.wav. That
        // file must be a JAR whose entry named note.wav equals the XMP note byte for byte.
        assertTrue(recorder.startRecording(note, photo, ID, true, false, false));
        Thread.sleep(500);
        assertTrue(recorder.finishRecording(false));
        byte[] wav = speech();
        // About 0.5 s of real time passes before finishing, and at least 0.3 s of audio is
        // required, which allows for start-up delay.
        assertTrue("recorded " + wavSeconds(wav) + " s", wavSeconds(wav) >= 0.3);
        JarBuilder jar = new JarBuilder(new FileInputStream(note));
        assertArrayEquals(wav, StreamUtils.toByteArray(jar.getEntryStream("note.wav")));
    }

    /** A second note on the same recorder with no picture leaves the first picture's note alone. */
    @Test
    public void secondNoteWithoutAPictureKeepsTheFirstPicturesNote() throws Exception {
        AudioCaptureRecorder recorder = new AudioCaptureRecorder(RuntimeEnvironment.getApplication());
        assertTrue(recorder.startRecording(null, photo, ID, true, false, false));
        Thread.sleep(500);
        assertTrue(recorder.finishRecording(false));
        byte[] first = speech();
        // The second note is started with no record file, picture or UUID. finishRecording must
        // then return false, and the first photo's note must stay unchanged.
        assertTrue(recorder.startRecording(null, null, null, true, false, false));
        Thread.sleep(200);
        assertFalse(recorder.finishRecording(false));
        assertArrayEquals(first, speech());
    }

    /** A microphone that fails mid-note (dead object) ends the recording without a crash. */
    @Test
    public void microphoneErrorEndsTheRecordingWithoutACrash() throws Exception {
        // A one-element array collects any exception that reaches the default handler, including
        // one thrown on the recorder's own thread.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier default handler is restored in finally, so later tests keep the usual
        // uncaught-exception handling.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { crash[0] = e; }
        });
        // Every read reports ERROR_DEAD_OBJECT, so the recorder sees a microphone that fails
        // mid-note.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        try {
            AudioCaptureRecorder recorder = new AudioCaptureRecorder(RuntimeEnvironment.getApplication());
            assertTrue(recorder.startRecording(null, photo, ID, true, false, false));
            Thread.sleep(200);
            // The result of finishRecording is not asserted. Only the absence of an uncaught
            // exception matters here.
            recorder.finishRecording(false);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** A microphone that cannot be opened (busy, or no permission). */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * The minimum buffer size query succeeds with a positive size, so the failure comes only
         * from native setup.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 1280;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedHistoryMs, int halFlags) {
            // Setup returns AudioRecord.ERROR, so the recorder cannot be opened.
            return AudioRecord.ERROR;
        }
    }

    /** A microphone that cannot be opened ends the screen as a skip, without a crash. */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneEndsTheScreenAsASkip() throws Exception {
        // With the busy microphone, the Start click must end the screen as a skip: RESULT_CANCELED
        // and no note in the JPEG.
        start(captureIntent());
        view(R.id.imagebutton_annot_start).performClick();
        finishAndDestroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(speech());
    }

    /** Playing again stops and releases the earlier playback's player. */
    @Test
    public void playingAgainReleasesTheEarlierPlayer() {
        // Every data source reports a 5000 ms duration, so each player can be prepared and started
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer created, in creation order, so the first and second playbacks
        // can be told apart.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) { players.add(player); }
        });
        AudioPlayer audio = new AudioPlayer(RuntimeEnvironment.getApplication(), null);
        audio.playSpeech(tone(1));
        audio.playSpeech(tone(1));
        assertEquals(2, players.size());
        // END is the state after release, so the first player must be fully released while the
        // second is playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    /** A WAV of the given seconds of silence. */
    static byte[] tone(int seconds) {
        // The data part is seconds × BYTES_PER_SECOND bytes after the 44-byte header.
        // ByteBuffer.allocate zero-fills them, which gives silence.
        int length = seconds * ToneMicrophone.BYTES_PER_SECOND;
        ByteBuffer b = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data length, which is the whole file minus the 8 bytes of the RIFF
        // id and size fields.
        b.put("RIFF".getBytes(Charset.forName("US-ASCII"))).putInt(36 + length);
        // A 16-byte fmt chunk follows, with format 1 (PCM) and 1 channel.
        b.put("WAVEfmt ".getBytes(Charset.forName("US-ASCII"))).putInt(16).putShort((short) 1).putShort((short) 1);
        // Sample rate 16000 Hz, byte rate 32000 = 16000 × 2 bytes per sample, block align 2 and 16
        // bits, matching what wavSeconds checks.
        b.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(Charset.forName("US-ASCII"))).putInt(length);
        return b.array();
    }
}
