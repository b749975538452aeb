/*
 * Tests the picture-share flow under Robolectric with native graphics. setUp installs a host
 * ffmpeg as the app's native executable and registers a fake app labelled Board that accepts image
 * sends. It also writes two JPEGs, one carrying a voice note and caption in its XMP. Each test
 * starts a share from a bare caller, builds SharePictureActivity from the intent that caller
 * started, and works the options dialog it shows. After confirming, results are read from the
 * activity's shareUris, from the intent sent on through the chooser, and from real ffprobe output.
 * share or shareMediaIds must run first, because they set the activity field that confirm,
 * sharedFile and sendToBoard work on.
 */
package com.lorsalix.retinet.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;

import com.lorsalix.retinet.smile.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.AnnotationWriter;
import unnamed.FfmpegCommands;
import unnamed.XmpImageFile;

import stubs.MediaStoreProvider;

/** J25 and J26: sharing pictures, a picture with its voice note as video, several as one slideshow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePictureActivityTest {

    /**
     * Contains an ampersand, a character XML must escape;
     * captionIsWrittenOnThePictureAndIntoTheSubject expects it back verbatim after the subject
     * prefix and ": ".
     */
    private static final String CAPTION = "Anna & Ben";

    /** An app that takes pictures: the share chooser must list it. */
    private static final ComponentName BOARD = new ComponentName("org.example.board", "org.example.board.PostActivity");

    /**
     * Folder under the app's data directory that holds the test JPEGs and the WAV files made for
     * their notes.
     */
    private File dir;
    /**
     * Carries a two-second voice note and CAPTION in its XMP, so it can be shared as video and
     * gets a caption drawn.
     */
    private File noted;
    /**
     * Has no voice note, which makes it the picture that must be refused as video unless a test
     * adds a note to it.
     */
    private File plain;
    /**
     * Set by options() to the activity created from the caller's intent; every later helper reads
     * shareUris, dialogs and started intents from this instance.
     */
    private SharePictureActivity activity;

    @Before
    public void setUp() throws Exception {
        // Parent of getFilesDir(), the app's data directory, where both lib/ and pictures/ are
        // created.
        File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        // The host installs the app's ffmpeg executable, as a device installs its native libraries.
        File lib = new File(dataDir, "lib/libffmpegexe.so");
        lib.getParentFile().mkdirs();
        Files.copy(new File("stubs/host/lib/libffmpegexe.so").toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        lib.setExecutable(true);
        // FfmpegCommands keeps the executable path in a static field; resetting it to null through
        // reflection stops a value stored during an earlier test from being used in this one.
        Field cached = FfmpegCommands.class.getDeclaredField("ffmpegPath");
        cached.setAccessible(true);
        cached.set(null, null);

        // A resolvable activity record for BOARD; its label "Board" is the text sendToBoard looks
        // for among the chooser's items.
        ActivityInfo info = new ActivityInfo();
        info.packageName = BOARD.getPackageName();
        info.name = BOARD.getClassName();
        info.nonLocalizedLabel = "Board";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BOARD.getPackageName();
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addOrUpdateActivity(info);
        // Accepts both single and multiple sends of any image type, so BOARD is offered whether
        // one or several files are shared.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addAction(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(BOARD, filter);

        dir = new File(dataDir, "pictures");
        dir.mkdirs();
        // Both background colours have a red channel of 0, which lets textPixelsAtTop tell drawn
        // text from the picture itself.
        noted = jpeg("noted.jpg", Color.rgb(0, 0, 160));
        addVoiceNote(noted);
        plain = jpeg("plain.jpg", Color.rgb(0, 100, 0));
    }

    private File jpeg(String name, int color) throws IOException {
        // A 320x240 bitmap filled with one colour and saved at JPEG quality 90; the flat fill
        // keeps the top-third red count near zero until text is drawn.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a two-second voice note and the caption into the JPEG through the app's own XMP code. */
    private void addVoiceNote(File picture) throws Exception {
        File wav = new File(dir, picture.getName() + ".wav");
        // Runs the host's ffmpeg: the lavfi sine source makes 2 s of a 440 Hz tone, stored as 16
        // kHz mono; -y overwrites a WAV left by an earlier call.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-ar", "16000", "-ac", "1", wav.getPath());
        // One random UUID is set on the file, in the annotation and in the speech file name, so
        // all three agree.
        UUID uuid = UUID.randomUUID();
        XmpImageFile image = new XmpImageFile(picture).setUuid(uuid);
        image.setXmlStream(new AnnotationWriter().setUuid(uuid.toString()).setUserText(CAPTION)
                .setSpeechFilename("speech-" + uuid + ".wav").toXmlStream());
        image.setSpeechStream(new ByteArrayInputStream(Files.readAllBytes(wav.toPath())));
        // The result of close() must be true, or setUp fails before any test runs.
        assertTrue(image.close());
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout so one reader drains all output; reading to the end before
        // waitFor keeps the process from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
        }
        // A non-zero exit fails the test, with the tool's whole output as the message.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /** Seconds of the file's audio track, or -1 without one. */
    private static double audioSeconds(File video) throws Exception {
        // "-of csv=p=0" prints one line per stream as type,duration, for example "audio,2.000000";
        // dropping the six characters of "audio," gives 2.0, and video lines are skipped.
        for (String line : run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", video.getPath()).split("\n")) {
            if (line.startsWith("audio,")) return Double.parseDouble(line.substring(6));
        }
        return -1;
    }

    private static boolean hasXmp(File jpeg) throws IOException {
        // ISO-8859-1 maps every byte to exactly one char, so the binary JPEG can be searched as a
        // string without decoding errors.
        String bytes = new String(Files.readAllBytes(jpeg.toPath()), StandardCharsets.ISO_8859_1);
        // Either the XMP namespace URI or the xmpmeta element name counts as metadata present.
        return bytes.contains("http://ns.adobe.com/xap/1.0/") || bytes.contains("xmpmeta");
    }

    /** Starts the share of files, as the viewer does, and returns the options dialog. */
    private AlertDialog share(File... pictures) {
        // A bare Activity serves as the caller, so the intent the share call starts can be read
        // back from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> paths = new ArrayList<String>();
        for (File picture : pictures) paths.add(picture.getAbsolutePath());
        SharePictureActivity.shareFiles(caller, paths);
        return options(caller);
    }

    /** Starts the share of MediaStore ids, as the gallery does, and returns the options dialog. */
    private AlertDialog shareMediaIds(File... pictures) {
        MediaStoreProvider.install();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Long> ids = new ArrayList<Long>();
        // scan() indexes the file in the MediaStore provider installed above and returns its
        // content URI; parseId takes the trailing number, so ".../media/7" gives 7.
        for (File picture : pictures) ids.add(ContentUris.parseId(MediaStoreProvider.scan(caller.getContentResolver(), picture)));
        SharePictureActivity.shareMediaIds(caller, ids);
        return options(caller);
    }

    private AlertDialog options(Activity caller) {
        // The share call only starts SharePictureActivity; that intent is replayed here, and the
        // activity's setup shows the options dialog, returned as the latest AlertDialog.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        activity = Robolectric.buildActivity(SharePictureActivity.class, intent).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button clicks post work to the main looper; idling runs it before the test looks at any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(AlertDialog options) {
        press(options, DialogInterface.BUTTON_POSITIVE);
    }

    private File sharedFile(int index) {
        // The share URI's path is read as the path of the produced file on disk.
        return new File(activity.shareUris.get(index).getPath());
    }

    /** Picks the app from the share chooser and returns the intent sent to it. */
    private Intent sendToBoard() {
        // After confirm, the latest dialog is the share chooser, no longer the options dialog.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        Adapter targets = shadowOf(chooser).getAdapter();
        // Stays -1 when no item is labelled "Board", which the assertion below turns into a
        // failure; with several matches the last one wins.
        int position = -1;
        for (int i = 0; i < targets.getCount(); i++) {
            if ("Board".equals(targets.getItem(i).toString())) position = i;
        }
        assertTrue(position >= 0);
        shadowOf(chooser).clickOnItem(position);
        // The chooser starts the chosen app for a result, so the sent intent is taken from the
        // activity-for-result queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sharesPicturesWithoutMetadataThroughTheChosenApp() throws Exception {
        AlertDialog options = shareMediaIds(noted, plain);
        // As the caption and date tests show, ticking stripMetadataBox turns processing on, and a
        // click on captionBox or dateBox leaves that item off; both are off here, so the files are
        // only stripped.
        activity.stripMetadataBox.performClick();
        activity.captionBox.performClick();
        activity.dateBox.performClick();
        confirm(options);

        Intent sent = sendToBoard();
        assertEquals(BOARD, sent.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(activity.getString(R.string.smile_share_subject_prefix), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Taken and shared with my camera app."));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Stripping leaves the source JPEG's XMP in place, while every sent stream must be
        // non-empty and carry none.
        assertTrue(hasXmp(noted));
        for (Uri stream : streams) {
            File file = new File(stream.getPath());
            assertTrue(file.length() > 0);
            assertFalse(hasXmp(file));
        }
    }

    @Test
    public void optionsDialogOffersCaptionAndDateOnlyForProcessedShares() {
        AlertDialog options = share(noted, plain);
        // With two files the message is the plural form for a count of 2.
        assertEquals(activity.getResources().getQuantityString(R.plurals.share_count_message, 2, 2),
                shadowOf(options).getMessage());
        assertEquals(View.VISIBLE, activity.stripMetadataBox.getVisibility());
        // Caption and date stay hidden until stripping is ticked; choosing video then hides the
        // stripping box and shows the Facebook comment view instead.
        assertEquals(View.INVISIBLE, activity.captionBox.getVisibility());

        activity.stripMetadataBox.performClick();
        assertEquals(View.VISIBLE, activity.captionBox.getVisibility());
        assertEquals(View.VISIBLE, activity.dateBox.getVisibility());

        options.findViewById(R.id.share_as_video).performClick();
        assertEquals(View.INVISIBLE, activity.stripMetadataBox.getVisibility());
        assertEquals(View.VISIBLE, activity.facebookCommentView.getVisibility());

        // The negative button abandons the whole share and finishes the activity.
        press(options, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captionIsWrittenOnThePictureAndIntoTheSubject() throws Exception {
        AlertDialog options = share(noted);
        activity.stripMetadataBox.performClick();
        activity.dateBox.performClick();
        confirm(options);

        // More than 20 red pixels in the top third means the caption was drawn, and the voice-note
        // picture's XMP is still removed.
        assertTrue(textPixelsAtTop(sharedFile(0)) > 20);
        assertFalse(hasXmp(sharedFile(0)));
        assertEquals(activity.getString(R.string.smile_share_subject_prefix) + ": " + CAPTION,
                sendToBoard().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void dateAloneIsWrittenOnThePicture() throws Exception {
        AlertDialog options = share(noted);
        activity.stripMetadataBox.performClick();
        activity.captionBox.performClick();
        confirm(options);

        assertTrue(textPixelsAtTop(sharedFile(0)) > 20);
    }

    /** Pixels with some red in the top third, where the caption and date are drawn. */
    private static int textPixelsAtTop(File picture) {
        Bitmap shared = BitmapFactory.decodeFile(picture.getPath());
        int textPixels = 0;
        // Only rows above a third of the height are scanned; for an unscaled 320x240 picture that
        // is rows 0 to 79, or 25,600 pixels.
        for (int y = 0; y < shared.getHeight() / 3; y++) {
            for (int x = 0; x < shared.getWidth(); x++) {
                // A red value above 90 separates drawn marks from the backgrounds, whose red is 0
                // apart from JPEG noise.
                if (Color.red(shared.getPixel(x, y)) > 90) textPixels++;
            }
        }
        return textPixels;
    }

    @Test
    public void pictureGoneFromTheMediaStoreIsLeftOut() {
        AlertDialog options = shareMediaIds(noted, plain);
        // The second picture's MediaStore row is deleted after the dialog is up but before
        // confirm, so only the first id still resolves.
        activity.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity.mediaIds.get(1)), null, null);
        confirm(options);

        assertEquals(1, activity.shareUris.size());
    }

    @Test
    public void sharesVideoFromAStorageFolderWithASpaceInItsName() throws Exception {
        // Points the public external storage directory at a folder whose name contains a space, so
        // any path built from it contains one too.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(dir, "shared pictures").toPath());
        AlertDialog options = share(noted);
        options.findViewById(R.id.share_as_video).performClick();
        confirm(options);

        assertEquals(1, activity.shareUris.size());
        // Above 1.9 s rather than exactly 2, to allow for rounding when the two-second note is
        // encoded.
        assertTrue(audioSeconds(sharedFile(0)) >= 1.9);
    }

    @Test
    public void sharesPictureWithVoiceNoteAsVideo() throws Exception {
        AlertDialog options = share(noted);
        options.findViewById(R.id.share_as_video).performClick();
        confirm(options);

        assertEquals(1, activity.shareUris.size());
        File video = sharedFile(0);
        assertTrue(video.getName().endsWith(".mp4"));
        assertTrue(audioSeconds(video) >= 1.9);
    }

    @Test
    public void sharesSeveralPicturesAsOneSlideshow() throws Exception {
        // Gives plain a note as well, so both pictures carry two seconds of audio.
        addVoiceNote(plain);
        AlertDialog options = share(noted, plain);
        // The slideshow choice; its resource id is spelled share_as_slidehow.
        options.findViewById(R.id.share_as_slidehow).performClick();
        confirm(options);

        // Several pictures produce one output file.
        assertEquals(1, activity.shareUris.size());
        // both two-second voice notes are in it
        assertTrue(audioSeconds(sharedFile(0)) >= 3.9);
    }

    @Test
    public void pictureWithoutVoiceNoteCannotBeSharedAsVideo() {
        AlertDialog options = share(plain);
        options.findViewById(R.id.share_as_video).performClick();
        confirm(options);

        // plain has no voice note, so video is refused with this toast, nothing is shared and the
        // activity finishes.
        assertEquals(activity.getString(R.string.share_video_file_no_audio_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.shareUris.size());
        assertTrue(activity.isFinishing());
    }
}
