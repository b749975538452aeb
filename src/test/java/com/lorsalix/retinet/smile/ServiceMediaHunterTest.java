/*
 * Runs MediaHunterService under Robolectric against a local recognition server, a Drive server and
 * the MediaStore provider. It checks what the service writes to the annotation database, the JPEG
 * files, toasts and notifications. setUp points the preferences at the recognition server, resets
 * the static RuntimeSettings and clears the service's static worker thread, so each test starts
 * from the same state. tearDown destroys the service and joins the named worker threads before
 * stopping the servers. Tests add pictures through picture and then poll with await, because the
 * service works on its own threads while the main looper only advances when idled by hand. row
 * reads a file's database entry back by path.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.auth.ConsentActivity;
import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceCamera;
import stubs.DriveServer;
import stubs.MediaStoreProvider;
import stubs.RecognitionServer;
import unnamed.AnnotationEntry;
import unnamed.AnnotationParser;
import unnamed.ImageUtils;
import unnamed.MediaStoreHelper;
import unnamed.RuntimeSettings;
import unnamed.XmpImageFile;

/**
 * The background service (J27-J30), started as MainActivity starts it, against the MediaStore,
 * recognition server and Drive stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMediaHunterTest {

    /**
     * Account name registered with AccountManager and used as the Drive owner in the upload test.
     */
    private static final String ACCOUNT = "user@example.com";
    /** Modification times handed out to new pictures, so each is newer than the last check-in. */
    private static long nextModified = 0;

    /**
     * Holds every test JPEG and the Drive server's storage; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private RecognitionServer recognizer;
    private DriveServer drive;
    /**
     * Set by startService or directly by a test. tearDown destroys it unless the test already did
     * so and set it to null.
     */
    private ServiceController<MediaHunterService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        // A new server is started for each test, and its URL is stored under
        // recognition_server_url, where the service looks it up.
        recognizer = new RecognitionServer().start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recognition_server_url", recognizer.getUrl()).commit();
        // RuntimeSettings are static and survive between tests in one JVM, so each one is reset
        // here: no account, not ready, not authorised, mode -1 and no Wi-Fi deferral.
        RuntimeSettings.accountName = "";
        RuntimeSettings.setReady(false);
        RuntimeSettings.setAuthorized(false);
        RuntimeSettings.setMode(-1);
        RuntimeSettings.deferUntilWifi = false;
        // The service starts its workers once per process; every test stands for a new process.
        Field tasks = MediaHunterService.class.getDeclaredField("startTasksThread");
        // The field is private, hence setAccessible; nulling it lets this test's startCommand
        // launch the workers again.
        tasks.setAccessible(true);
        tasks.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        // Waits up to 5 s for each worker thread, found by name, so that one test's threads have
        // ended before the next test resets the shared statics and servers. join does not fail if
        // a thread is still running after that time.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.asList("loadOldMedia", "checkinNewMedia", "RASASRFulfilment", "uploadMedia").contains(t.getName())) {
                t.join(5000);
            }
        }
        recognizer.stop();
        if (drive != null) {
            drive.stop();
        }
    }

    private void startService() {
        // create followed by startCommand(flags 0, startId 1) takes the service through the same
        // calls it gets when started by an intent.
        controller = Robolectric.buildService(MediaHunterService.class, new Intent(app, MediaHunterService.class))
                .create().startCommand(0, 1);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls the condition every 50 ms for up to 30 s and fails with the description on
        // timeout. Each round idles the main looper so that anything the worker threads posted to
        // it runs. A final idle after success flushes tasks posted just before the condition held.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A picture as the camera and voice-note screens leave it: a JPEG with its UUID, optionally a
     * caption, a voice note and a recognition request, then added to the MediaStore.
     */
    private File picture(String name, String caption, boolean voiceNote) throws IOException {
        File file = new File(folder.getRoot(), name);
        // A 64x48 RGB image with one coloured pixel, enough for ImageIO to write a valid JPEG.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0x3366FF);
        assertTrue(ImageIO.write(image, "jpg", file));
        XmpImageFile xmp = new XmpImageFile(file);
        UUID uuid = UUID.randomUUID();
        // The same UUID goes into the file's XMP and into the annotation, which is how the row and
        // the file are matched.
        xmp.setUuid(uuid);
        AnnotationParser annotation = new AnnotationParser();
        annotation.setUuid(uuid.toString());
        annotation.setUserText(caption);
        annotation.setRasasrRequested(voiceNote);
        if (voiceNote) {
            // The voice note is all zero bytes except "RIFF" at the start; the recognition test
            // checks that these four bytes reach the server.
            byte[] wav = new byte[44 + 3200];
            System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
            xmp.setSpeechStream(new ByteArrayInputStream(wav));
        }
        // The request stream refers to the speech key only when a voice note was attached, and to
        // an empty string otherwise.
        xmp.setXmlStream(ImageUtils.buildRequestStream(annotation, "", voiceNote ? xmp.getSpeechKey() : "", "Smile", 1));
        assertTrue(xmp.close());
        // Each picture is at least 1 s newer than the previous one and at least two whole seconds
        // past the current second. For example, at now = 10,500 ms with nextModified 0 it becomes
        // max(1,000, 12,000) = 12,000, and an immediate second call gives 13,000.
        nextModified = Math.max(nextModified + 1000, (System.currentTimeMillis() / 1000 + 2) * 1000);
        assertTrue(file.setLastModified(nextModified));
        assertTrue(MediaStoreHelper.insertImageFile(app.getContentResolver(), file));
        return file;
    }

    private ContentValues row(File file) {
        // Returns null when no row has this path. Otherwise it copies every column as a string,
        // which is why flags are compared as "0" and "1".
        Cursor c = AnnotationEntry.queryAnnotationByColumn(app, "media_filename", file.getAbsolutePath());
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            for (String column : c.getColumnNames()) {
                values.put(column, c.getString(c.getColumnIndex(column)));
            }
            return values;
        } finally {
            // Closes the cursor on both the empty and the found path.
            c.close();
        }
    }

    private void addNickname(String nickname, String category) {
        // Inserts a nickname with its category into the nicknames provider; the recognition
        // request then carries it as vocabulary.
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        values.put("category", category);
        assertNotNull(app.getContentResolver().insert(NicknamesContentProvider.contentUri, values));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void indexesNewJpegsAndDropsTheRowOfADeletedOne() throws Exception {
        // The service is started by the camera screen.
        DeviceCamera.install(app);
        // Pre-accepting the EULA lets MainActivity set up without the dialog and start the
        // service. The service is then built from that very intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_1", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaHunterService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(MediaHunterService.class, started).create().startCommand(0, 1);
        final File own = picture("image-own.jpg", "Beach", false);
        // This JPEG gets no UUID or annotation, only a later modification time and a MediaStore
        // scan. Its row must show no upload request, while the tagged picture's row carries its
        // caption and an upload request.
        final File foreign = new File(folder.getRoot(), "foreign.jpg");
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", foreign));
        nextModified += 1000;
        foreign.setLastModified(nextModified);
        MediaStoreProvider.scan(app.getContentResolver(), foreign);

        await("both rows", () -> row(own) != null && row(foreign) != null);
        assertEquals("Beach", row(own).getAsString("user_text"));
        assertEquals("1", row(own).getAsString("is_media_upload_requested"));
        assertEquals("0", row(foreign).getAsString("is_media_upload_requested"));

        // Deleting only the file, without touching the MediaStore, is enough for the service to
        // drop that row; the other row stays.
        assertTrue(own.delete());
        await("the deleted picture's row to go", () -> row(own) == null);
        assertNotNull(row(foreign));
    }

    @Test
    public void recognisesAVoiceNoteIntoTheRowTheJpegAndTheCaption() throws Exception {
        addNickname("Anna", "Friend");
        startService();
        final File photo = picture("image-voice.jpg", "", true);

        // The server answered with the nickname, so the row gets it as utterance2 with the GASR
        // label and the server's name, the request flag is cleared, and the empty caption is
        // filled with the recognised text.
        await("recognised names in the row", () -> row(photo) != null && "Anna".equals(row(photo).getAsString("utterance2")));
        ContentValues values = row(photo);
        assertEquals("GASR", values.getAsString("utterance2_label"));
        assertEquals(RecognitionServer.SERVER_NAME, values.getAsString("ras_server_name"));
        assertEquals("0", values.getAsString("rasasr_requested"));
        assertEquals("Anna", values.getAsString("user_text"));

        // The request carried the voice note and the nicknames vocabulary.
        byte[] wav = recognizer.getRequests().get(0).get("speech");
        // The first request's parts are read by name: the speech bytes keep their header, and the
        // contacts part contains the nickname.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(new String(recognizer.getRequests().get(0).get("contacts"), StandardCharsets.UTF_8).contains("Anna"));

        AnnotationEntry inFile = new AnnotationEntry();
        // Reloading the annotation from the JPEG shows that the service wrote the result back into
        // the file too.
        assertTrue(inFile.loadFromFile(photo.getAbsolutePath()));
        assertEquals("Anna", inFile.getUtterance2());
        assertEquals("Anna", inFile.getUserText());
        assertFalse(inFile.isRasasrRequested());
    }

    @Test
    public void recognitionFailureToastsAndResponseCodeTwoStopsRecognition() throws Exception {
        // An HTTP 500 from the server leads to the service-unavailable toast, and the row keeps
        // rasasr_requested = 1.
        recognizer.failWithHttpStatus(500);
        startService();
        final File first = picture("image-first.jpg", "", true);

        await("the service-unavailable toast", () -> ShadowToast.showedToast(string(R.string.smile_network_service_not_available)));
        assertEquals("1", row(first).getAsString("rasasr_requested"));

        // Once the server stops failing and answers with response code 2, the service enters mode
        // two and stores 2 under main_annot_response_code, the preference the splash reads for its
        // upgrade prompt. The first row is still marked as requested.
        recognizer.failWithHttpStatus(0);
        recognizer.setResponseCode(2);
        await("upgrade mode 2", RuntimeSettings::isModeTwo);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("main_annot_response_code", -1));
        assertEquals("1", row(first).getAsString("rasasr_requested"));

        // In mode two a new voice note is indexed but not sent: the request count is unchanged 1.5
        // s after the second row appears.
        int sent = recognizer.getRequests().size();
        final File second = picture("image-second.jpg", "", true);
        await("the second row", () -> row(second) != null);
        Thread.sleep(1500);
        assertEquals(sent, recognizer.getRequests().size());
    }

    @Test
    public void uploadsToDriveOnceTheNotificationAuthorisedTheAccountAndSkipsDeletedPictures() throws Exception {
        // Drive storage lives under the temporary folder, and its root URL is handed to the
        // service through drive_root_url.
        drive = DriveServer.start(folder.newFolder("drive"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drive_root_url", drive.rootUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With GET_ACCOUNTS granted and a com.google account present, the service is ready but not
        // yet authorised, which is what makes it post the notification below.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        RuntimeSettings.accountName = ACCOUNT;
        RuntimeSettings.setReady(true);

        // A picture deleted while the service was not running, still queued for upload.
        AnnotationEntry gone = new AnnotationEntry();
        // This row points at a path that was never written, with a MediaStore id the provider
        // never issued; the test later expects its upload flag cleared.
        gone.setUuid(UUID.randomUUID().toString());
        gone.setMediaFilename(new File(folder.getRoot(), "image-gone.jpg").getAbsolutePath());
        gone.setMediastoreId(999999);
        gone.setMediaUploadRequested(true);
        assertTrue(gone.saveToDatabase(app));

        startService();
        final File photo = picture("image-upload.jpg", "Beach", false);

        // Not yet authorised: the notification opens AccountsActivity, which asks for consent.
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the authorisation notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The notification's content intent is a PendingIntent whose saved intent opens
        // AccountsActivity with get_authorization set.
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AccountsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("get_authorization", false));
        final AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, opened).setup().get();
        final ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        await("the consent screen", () -> (consent[0] = shadowOf(accounts).getNextStartedActivityForResult()) != null);
        // The consent request AccountsActivity started is built as its own activity, and the
        // second child of its root layout is clicked.
        Activity screen = Robolectric.buildActivity(ConsentActivity.class, consent[0].intent).setup().get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick(); // Allow
        // Hands the consent screen's result code and data back to AccountsActivity, as if that
        // screen had finished.
        shadowOf(accounts).receiveResult(consent[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The upload lands at Media / app name / file name under the account, with bytes equal to
        // the local file.
        await("the picture on Drive", () -> drive.find(ACCOUNT, "Media", string(R.string.app_name), photo.getName()) != null);
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()),
                drive.content(drive.find(ACCOUNT, "Media", string(R.string.app_name), photo.getName()))));
        await("the upload flag cleared", () -> "0".equals(row(photo).getAsString("is_media_upload_requested")));
        // The upload flag is cleared and no authentication-failure toast was shown; the row for
        // the missing file is cleared as well.
        assertFalse(ShadowToast.showedToast(string(R.string.upload_account_authentication_failure)));
        Cursor c = AnnotationEntry.queryAnnotation(app, "mediastore_id", "999999");
        assertTrue(c.moveToFirst());
        assertEquals("0", c.getString(c.getColumnIndex("is_media_upload_requested")));
        c.close();

        // An account chosen in the settings while the service runs outlives the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("main_account_name", "other@example.com").commit();
        // After main_account_name is changed, destroying the service must leave the new value in
        // the preferences.
        controller.destroy();
        controller = null;
        assertEquals("other@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("main_account_name", null));
    }

    @Test
    public void holdsRecognitionWhileOfflineOrOffWifiAndResumesOnTheConnectivityBroadcast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network from the start, plus a nickname in the location category that the
        // server will return.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        addNickname("Paris", app.getString(R.string.location));
        startService();
        final File offline = picture("image-offline.jpg", "", true);

        await("the offline hold toast", () -> ShadowToast.showedToast(
                string(R.string.smile_will_hold) + " \"ASR\" " + string(R.string.until_network)));
        await("the row", () -> row(offline) != null);
        Thread.sleep(1000);
        assertEquals(0, recognizer.getRequests().size());

        // A connected mobile network together with the connectivity broadcast resumes the held
        // recognition, with the plain resuming toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("recognition once the network is back", () -> "Paris".equals(row(offline).getAsString("utterance2")));
        assertTrue(ShadowToast.showedToast(string(R.string.smile_resuming) + " \"ASR\""));

        // "Defer until Wi-Fi": a mobile network holds the work until Wi-Fi comes.
        RuntimeSettings.deferUntilWifi = true;
        final File mobile = picture("image-mobile.jpg", "", true);
        await("the Wi-Fi hold toast", () -> ShadowToast.showedToast(
                string(R.string.smile_will_hold) + " \"ASR\" " + string(R.string.until_wifi)));
        Thread.sleep(1000);
        assertEquals(1, recognizer.getRequests().size());

        // Switching to Wi-Fi and broadcasting again releases the held work, and the resuming toast
        // names Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("recognition over Wi-Fi", () -> "Paris".equals(row(mobile).getAsString("utterance2")));
        assertTrue(ShadowToast.showedToast(string(R.string.smile_resuming) + " \"ASR\" " + string(R.string.service_over_wifi)));
    }
}
