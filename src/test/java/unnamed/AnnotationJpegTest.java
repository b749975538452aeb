/*
 * Tests that the photo id, a voice note and the annotation XML written into a JPEG through
 * XmpImageFile read back unchanged, and that repeated writes keep exactly one standard XMP APP1
 * segment. Helpers build a small JPEG in a temporary folder and a fixed noise WAV. countApp1 walks
 * the JPEG marker chain to count segments by signature. stamp and embedVoiceNote write the file;
 * each check then opens a new XmpImageFile, AnnotationEntry or reader so that values come from
 * disk. The later tests call JpegXmpWriter, ExtendedJpegXmpReader and JarBuilder directly,
 * covering the extended full-length field, a character split across segments, single reading and
 * jar saving.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaStoreProvider;
import stubs.ToneMicrophone;

/**
 * The photo's id, voice note and caption kept inside the JPEG (standard and extended XMP).
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJpegTest {

    /**
     * Each test gets a fresh directory. newFile throws if the name already exists, so photo() and
     * writeExtended can each be called only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fixed id lets assertions compare both the UUID and its string form.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");

    @Before
    public void mediaStore() {
        // Runs before each test, ahead of any file or annotation access.
        MediaStoreProvider.install();
    }

    private File photo() throws IOException {
        // A 64x48 RGB image with one diagonal line: x*3/4 maps x=63 to row 47, the last row. The
        // width of 64 is asserted again after rewrites to show the pixels survive.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            image.setRGB(x, x * 3 / 4, 0xFF8800);
        }
        File file = folder.newFile("image.jpg");
        // ImageIO.write returns false when no "jpg" writer is found, so this fails early instead
        // of leaving an empty file.
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /** Three seconds of noise behind a 44-byte header: large enough for several extended segments. */
    private static byte[] wav() {
        byte[] bytes = new byte[44 + 96000];
        new Random(7).nextBytes(bytes);
        // Only the first four bytes are set; the rest of the 44-byte header stays random.
        System.arraycopy("RIFF".getBytes(Charset.forName("US-ASCII")), 0, bytes, 0, 4);
        return bytes;
    }

    private static byte[] read(InputStream in) throws IOException {
        // Fails with an assertion rather than a NullPointerException inside toByteArray when a
        // stream is absent.
        assertNotNull(in);
        return StreamUtils.toByteArray(in);
    }

    /** Counts APP1 segments whose payload starts with the given signature, up to SOS. */
    private static int countApp1(File file, String signature) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        // The NUL terminator makes the match exact, so one signature cannot match as a prefix of a
        // longer one.
        byte[] sig = (signature + "\0").getBytes(Charset.forName("US-ASCII"));
        int count = 0;
        // Starts after the two-byte SOI marker. The loop needs i+4 bytes to read a marker and its
        // length, and it stops at SOS (0xDA) because entropy-coded data follows, not segments.
        int i = 2;
        while (i + 4 <= b.length && (b[i + 1] & 0xFF) != 0xDA) {
            // The big-endian length counts its own two bytes but not the marker. A length of
            // 0x0100 therefore means 254 payload bytes, and the next marker sits at i+258.
            int length = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            // Requiring the payload to hold the whole signature keeps the comparison inside this
            // segment.
            if ((b[i + 1] & 0xFF) == 0xE1 && length - 2 >= sig.length
                    && Arrays.equals(sig, Arrays.copyOfRange(b, i + 4, i + 4 + sig.length))) {
                count++;
            }
            i += 2 + length;
        }
        return count;
    }

    private static int standardCount(File file) throws IOException {
        return countApp1(file, "http://ns.adobe.com/xap/1.0/");
    }

    /**
     * Extended XMP is split over as many APP1 segments as its size needs, so this count can exceed
     * one.
     */
    private static int extendedCount(File file) throws IOException {
        return countApp1(file, "http://ns.adobe.com/xmp/extension/");
    }

    /** As MediaFinalizeRunnable stamps a new photo. */
    private static boolean stamp(File file, UUID uuid) {
        XmpImageFile xmp = new XmpImageFile(file);
        xmp.setUuid(uuid);
        return xmp.close();
    }

    /** As AudioCaptureRecorder.addWavToMedia embeds a voice note with its annotation XML. */
    private static boolean embedVoiceNote(File file, byte[] wav) {
        XmpImageFile media = new XmpImageFile(file);
        media.setSpeechStream(new ByteArrayInputStream(wav));
        AnnotationParser parser = new AnnotationParser();
        parser.setUuid(media.getUuid().toString()).setRasasrRequested(true);
        media.setXmlStream(ImageUtils.buildRequestStream(parser, "me@example.com",
                "speech-" + media.getUuid() + ".wav", "Smile", 3));
        return media.close();
    }

    @Test
    public void idThenVoiceNoteThenCaptionReadBackUnchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = photo();
        byte[] wav = wav();

        // Each write is checked through a new XmpImageFile, so the value must come from the file,
        // not from the writing object.
        assertTrue(stamp(file, ID));
        assertEquals(ID, new XmpImageFile(file).getUuid());

        assertTrue(embedVoiceNote(file, wav));
        // A 16-bit length caps an APP1 segment below 64 KiB, so the 96,044-byte voice note must
        // span more than one extended segment.
        assertTrue(extendedCount(file) > 1);
        XmpImageFile embedded = new XmpImageFile(file);
        assertEquals(ID, embedded.getUuid());
        assertArrayEquals(wav, read(embedded.getSpeechStream()));
        AnnotationEntry loaded = new AnnotationEntry();
        assertTrue(loaded.loadFromFile(file.getAbsolutePath()));
        assertEquals("me@example.com", loaded.getEmail());
        assertTrue(loaded.isRasasrRequested());
        assertTrue(loaded.isAudioAvailable());

        // Holds &, < (which XML must escape), a double space and a newline. The exact-equality
        // check below shows none of them is altered or normalised.
        String caption = "Anna & Bob <3  at the\nlake";
        assertTrue(AnnotationUtils.updateAnnotationText(context, caption, loaded, "Smile", 3));

        AnnotationEntry reread = new AnnotationEntry();
        assertTrue(reread.loadFromFile(file.getAbsolutePath()));
        assertEquals(caption, reread.getUserText());
        assertEquals(ID.toString(), reread.getUuid());
        assertEquals("me@example.com", reread.getEmail());
        assertTrue(reread.isRasasrRequested());
        // the typed caption's time counts for the date annotated
        assertEquals(TimestampUtils.normalizeTimestamp(reread.getUserTextTimestamp()),
                reread.computeAggregateTimestamp());
        // The caption rewrite must leave the voice note byte-identical and the JPEG decodable.
        assertArrayEquals(wav, read(new XmpImageFile(file).getSpeechStream()));
        assertNotNull(ImageIO.read(file));
    }

    @Test
    public void rewritesReplaceTheStandardSegment() throws Exception {
        File file = photo();
        assertTrue(stamp(file, ID));
        // Stamping twice must replace the standard segment, not append a second one.
        assertTrue(stamp(file, ID));
        assertEquals(1, standardCount(file));

        assertTrue(embedVoiceNote(file, wav()));
        assertTrue(AnnotationUtils.updateAnnotationText(RuntimeEnvironment.getApplication(), "x",
                entryFor(file), "Smile", 3));
        assertEquals(1, standardCount(file));
        assertEquals(64, ImageIO.read(file).getWidth());

        // share without metadata: neither kind is left
        XmpImageFile stripped = new XmpImageFile(file);
        // After removeMetadata, no XMP segment of either kind remains, and the image itself still
        // decodes at full width.
        stripped.removeMetadata();
        assertEquals(0, standardCount(file));
        assertEquals(0, extendedCount(file));
        assertNull(new XmpImageFile(file).getUuid());
        assertEquals(64, ImageIO.read(file).getWidth());
    }

    @Test
    public void standardOnlyWriteKeepsTheVoiceNote() throws Exception {
        File file = photo();
        byte[] wav = wav();
        assertTrue(stamp(file, ID));
        assertTrue(embedVoiceNote(file, wav));
        // Recorded before the standard-only rewrite, so the rewrite can be shown to leave the
        // extended segments as they were.
        int extended = extendedCount(file);

        assertTrue(stamp(file, ID));

        assertEquals(extended, extendedCount(file));
        assertEquals(1, standardCount(file));
        assertArrayEquals(wav, read(new XmpImageFile(file).getSpeechStream()));
    }

    /** Re-recording the voice note rebuilds the annotation XML and keeps its stored Email. */
    @Test
    public void reRecordingKeepsTheStoredEmail() throws Exception {
        File file = photo();
        assertTrue(stamp(file, ID));
        assertTrue(embedVoiceNote(file, wav()));
        // The microphone stub is installed before the recorder is built.
        ToneMicrophone.install();
        AudioCaptureRecorder recorder = new AudioCaptureRecorder(RuntimeEnvironment.getApplication());
        assertTrue(recorder.startRecording(null, file, ID, true, false, false));
        // Gives the recorder 300 ms to capture audio before it is finished.
        Thread.sleep(300);
        assertTrue(recorder.finishRecording(false));

        AnnotationEntry entry = entryFor(file);
        assertEquals("me@example.com", entry.getEmail());
        assertTrue(entry.isRasasrRequested());
    }

    @Test
    public void notAJpegIsRefused() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "no image".getBytes(Charset.forName("US-ASCII")));

        // A file that is not a JPEG makes close() return false, and its bytes are left exactly as
        // they were.
        assertFalse(stamp(file, ID));
        assertEquals("no image", new String(Files.readAllBytes(file.toPath()), Charset.forName("US-ASCII")));
    }

    /** A second change through the same file object is written with the entries already there. */
    @Test
    public void secondCloseKeepsTheJarEntries() throws Exception {
        File file = photo();
        byte[] wav = wav();
        assertTrue(stamp(file, ID));
        XmpImageFile media = new XmpImageFile(file);
        media.setSpeechStream(new ByteArrayInputStream(wav));
        // The first close writes only the voice note. The second close, with only XML set, must
        // still carry the voice note written by the first.
        assertTrue(media.close());
        media.setXmlStream(new ByteArrayInputStream("<Annotation/>".getBytes(Charset.forName("UTF-8"))));
        assertTrue(media.close());

        XmpImageFile reread = new XmpImageFile(file);
        assertArrayEquals(wav, read(reread.getSpeechStream()));
        assertEquals("<Annotation/>", new String(read(reread.getXmlStream()), Charset.forName("UTF-8")));
    }

    /** Reading the extended XMP first also keeps the standard XMP, so the file is read once. */
    @Test
    public void readerReadsTheFileOnceForBothKinds() throws Exception {
        final File file = photo();
        assertTrue(stamp(file, ID));
        assertTrue(embedVoiceNote(file, wav()));
        // A one-element array, because the anonymous class cannot assign a captured local. It
        // counts each getInputStream call.
        final int[] opened = {0};
        XmpSource source = new XmpSource() {
            @Override
            public InputStream getInputStream() throws IOException {
                opened[0]++;
                return new FileXmpSource(file).getInputStream();
            }
        };
        ExtendedJpegXmpReader reader = new ExtendedJpegXmpReader();
        // Reads the extended XMP first and then the standard one from the same reader. Only one
        // open is expected in total.
        assertNotNull(reader.readExtendedXmp(source, new HashMap<String, Object>(), null));
        assertTrue(reader.readXmp(source, new HashMap<String, Object>()).contains(ID.toString()));
        assertEquals(1, opened[0]);
    }

    /** 65457 ASCII bytes, then a two-byte character across the first extended segment's end. */
    private static final String WIDE_XML = new String(new char[65457]).replace('\0', 'a') + "\u00e9 \u00fc";

    private File writeExtended(String xml) throws Exception {
        File written = folder.newFile("extended.jpg");
        OutputStream out = new FileOutputStream(written);
        new JpegXmpWriter().writeXmpWithChecksum(new FileXmpSource(photo()), out, xml, null);
        // The stream must be closed before the file is read, so the bytes are fully written.
        out.close();
        return written;
    }

    @Test
    public void extendedXmpFullLengthCountsUtf8Bytes() throws Exception {
        byte[] b = Files.readAllBytes(writeExtended(WIDE_XML).toPath());
        // the full length follows the signature (35 bytes) and the MD5 (32 bytes)
        int at = new String(b, Charset.forName("ISO-8859-1")).indexOf("http://ns.adobe.com/xmp/extension/\0") + 35 + 32;
        // The big-endian full length must be 65,462 (UTF-8 bytes), not 65,460 (chars).
        assertEquals(WIDE_XML.getBytes(Charset.forName("UTF-8")).length, ByteBuffer.wrap(b, at, 4).getInt());
    }

    @Test
    public void extendedXmpCharacterAcrossSegmentsReadsBack() throws Exception {
        File written = writeExtended(WIDE_XML);
        // 65,462 bytes exceed one chunk's 65,458, so exactly two segments.
        assertEquals(2, extendedCount(written));
        // Reassembly must join the two halves of é before decoding; decoding each segment alone
        // would corrupt it.
        assertEquals(WIDE_XML, new ExtendedJpegXmpReader().readExtendedXmp(new FileXmpSource(written),
                new HashMap<String, Object>(), null));
    }

    @Test
    public void jarSaveToAMissingFolderReportsFailure() throws Exception {
        JarBuilder jar = new JarBuilder().putEntry(wav(), "speech.wav");
        // Saving into a directory that does not exist returns false instead of throwing. The same
        // builder can then still save elsewhere.
        assertFalse(jar.saveToFile(new File(folder.getRoot(), "missing/speech.jar")));
        File saved = new File(folder.getRoot(), "speech.jar");
        assertTrue(jar.saveToFile(saved));
        assertArrayEquals(wav(), read(new JarBuilder(new FileInputStream(saved)).getEntryStream("speech.wav")));
    }

    /**
     * Fails the test if the annotation cannot be loaded from the file.
     */
    private static AnnotationEntry entryFor(File file) {
        AnnotationEntry entry = new AnnotationEntry();
        assertTrue(entry.loadFromFile(file.getAbsolutePath()));
        return entry;
    }
}
