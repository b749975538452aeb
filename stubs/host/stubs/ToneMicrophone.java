/*
 * Stand-in for the device microphone, which Robolectric does not have. Robolectric's
 * ShadowAudioRecord reads its samples from a source; this one feeds each AudioRecord a plain
 * 440 Hz tone as 16 kHz mono 16-bit little-endian PCM, at the pace a microphone delivers it
 * (32000 bytes a second), so a recording's length follows the time it ran.
 * Tests register it with install().
 */
package stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {

    public static final int SAMPLE_RATE = 16000;
    public static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private long sampleIndex = 0;
    private long startNanos = -1;
    private long bytesDelivered = 0;

    /** Every AudioRecord created from now on reads a fresh tone. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return new ToneMicrophone();
            }
        });
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        int length = sizeInBytes & ~1;
        for (int i = 0; i < length; i += 2) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * sampleIndex++ / SAMPLE_RATE));
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }
        bytesDelivered += length;
        // Blocks until the delivered audio would have been spoken.
        long dueNanos = startNanos + bytesDelivered * 1000000000L / BYTES_PER_SECOND;
        long waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return length;
    }
}
