package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays speech stored in a picture's XMP metadata. The speech is written to a temporary WAV file
 * for MediaPlayer, and progress can be shown on a progress bar.
 */
@SuppressLint("DefaultLocale")
public class AudioPlayer {

    /**
     * Player object.
     */
    MediaPlayer player;

    /**
     * Progress update thread.
     */
    ProgressUpdater progressUpdater;

    /**
     * Progress bar.
     */
    ProgressBar progressBar;

    /**
     * Listener on played.
     */
    PlaybackListener listener;
    private Context context;

    /**
     * Instantiating all object and binding to progressBar.
     *
     * @param context     Current context.
     * @param progressBar The progress bar illustrated on the image.
     */
    public AudioPlayer(Context context, ProgressBar progressBar) {
        player = null;
        progressUpdater = null;
        listener = null;
        this.context = context;
        if (player != null) {
            stop();
        }
        this.progressBar = progressBar;
    }

    /**
     * Stop the media player and release all resources.
     */
    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Play audio of current annotation.
     *
     * @param annotation {@link AnnotationEntry} object that holds the
     *                   information about the image.
     */
    public void playAnnotation(AnnotationEntry annotation) {
        if (annotation == null) {
            Log.e("AudioPlay", "Play(): annotation is null.");
            notifyPlayed();
            return;
        } else {
            String mediaPath = annotation.getMediaFilename();

            XmpImageFile xmpFile = new XmpImageFile(new File(mediaPath));
            // Missing metadata or a missing speech stream ends in the error log and the toast
            // below.
            if (xmpFile.hasMetadata()) {
                InputStream speechStream = xmpFile.getSpeechStream();
                if (speechStream != null) {
                    Log.d("AudioPlay", "Playing audio from JPEG.");
                    byte[] speechBytes = StreamUtils.readBytes(speechStream);
                    playSpeech(speechBytes);
                    return;
                }
            }
            Log.e("AudioPlay", "Could not read speech from picture file.");
            Toast.makeText(context,
                    "No speech in picture file",
                    Toast.LENGTH_LONG).show();
            notifyPlayed();
        }

    }

    /**
     * Tells the listener that this play attempt has ended, so the caller can play again.
     */
    void notifyPlayed() {
        if (listener != null) {
            listener.onPlayed(this);
        }
    }

    /**
     * A procedural method to bind a listener on played into current player.
     *
     * @param listener Listener notified when a play attempt ends: completed, failed or no speech.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Play audio file.
     *
     * @param speech Speech byte array.
     */
    @SuppressLint("NewApi")
    public void playSpeech(byte[] speech) {
        // Samples are scaled by 8 and clipped, e.g. 5000 becomes 32767 and -100 becomes -800. The
        // input array itself is modified.
        byte[] audioData = amplify(speech, 8);

        File wavefile = null;
        boolean started = false;
        try {
            // The file lives in the cache directory and is deleted once this attempt is set up.
            wavefile = File.createTempFile("speechFile", ".wav", context.getCacheDir());
            wavefile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(wavefile);
            try {
                fos.write(audioData, 0, audioData.length);
            } finally {
                fos.close();
            }
            try {
                // An earlier playback of this player ends here.
                stop();
                player = new MediaPlayer();
                FileInputStream fis = new FileInputStream(wavefile);
                // fis is closed only after prepare(), which loads the data source synchronously.
                try {
                    player.setDataSource(fis.getFD());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                } finally {
                    fis.close();
                }
                // The completion listener tells the playback listener; without a progress bar no
                // updater is installed.
                player.setOnCompletionListener(new PlaybackCompletionListener(this, this));
                if (progressBar != null) {
                    progressUpdater = new ProgressUpdater(this);
                    progressBar.setVisibility(View.VISIBLE);
                    // View.setAlpha exists only from API 11.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        progressBar.setAlpha(0.5f);
                    }
                    // The bar's range is the duration in milliseconds, the unit the updater reads
                    // from getCurrentPosition.
                    progressBar.setMax(player.getDuration());
                    progressBar.setProgress(0);
                    // The updater polls on its own thread every 200 ms until the completion
                    // listener stops it.
                    new Thread(progressUpdater).start();
                }
                player.start();
                started = true;
            } catch (IllegalArgumentException e) {
                Log.e("AudioPlay", e.toString());
                e.printStackTrace();
            } catch (SecurityException e) {
                Log.e("AudioPlay", e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.e("AudioPlay", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("AudioPlay", e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("AudioPlay", e.toString());
            e.printStackTrace();
        }
        // The prepared player holds its own descriptor, so the file is no longer needed.
        if (wavefile != null) {
            wavefile.delete();
        }
        // A failed attempt ends here; a started one ends in the completion listener.
        if (!started) {
            if (player != null) {
                player.release();
                player = null;
            }
            notifyPlayed();
        }
    }

    /**
     * Amplifies the 16-bit little-endian samples after the 44-byte WAV header in place,
     * clamping them to the short range.
     */
    public byte[] amplify(byte[] audioData, float factor) {
        ByteBuffer audio = ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 44-byte header. Data shorter than 44 bytes makes position() throw
        // IllegalArgumentException.
        audio.position(44);
        while (true) {
            int pos = audio.position();
            try {
                // A trailing odd byte stays unchanged: getShort underflows and ends the loop.
                double amplified = audio.getShort() * factor;
                amplified = amplified < 0
                        ? Math.max(amplified, Short.MIN_VALUE)
                        : Math.min(amplified, Short.MAX_VALUE);
                // Written back at the read position, because getShort has already advanced past
                // it.
                audio.putShort(pos, (short) amplified);
            } catch (BufferUnderflowException | IndexOutOfBoundsException ignored) {
                break;
            }
        }
        audio.rewind();
        // The same array that was passed in, now amplified.
        return audio.array();
    }

}
