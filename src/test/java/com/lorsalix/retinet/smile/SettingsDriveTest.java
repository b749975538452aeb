/*
 * Exercises choosing and authorising the upload account and uploading annotated JPEGs. It drives
 * AccountsActivity and MediaUploadJob against a local DriveServer whose root URL is stored in the
 * drive_root_url preference. Each test starts with two Google accounts, a fresh server folder and
 * cleared RuntimeSettings flags, so state from an earlier test cannot leak in. Screens the code
 * starts for a result are answered here: run() launches the screen and taps it, and the test feeds
 * the result code and intent back through onActivityResult. Authorisation runs on a background
 * thread, which awaitStartedOrFinished polls while idling the main looper.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.auth.ConsentActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.account.AccountPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.DriveServer;
import stubs.MediaStoreProvider;
import unnamed.AnnotationEntry;
import unnamed.AnnotationUtils;
import unnamed.GoogleDriveAccess;
import unnamed.MediaUploadJob;
import unnamed.RequestCode;
import unnamed.RuntimeSettings;

/**
 * J33 upload account (opt-in, picker, consent, Drive folder) and J29 upload to Google Drive,
 * against the Drive replacement server and the Play-services stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDriveTest {

    /**
     * The opt-in test taps the picker's first item and then expects ANN as the account, so ANN
     * must be listed first.
     */
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";
    /**
     * grant() asks GoogleAuthUtil for a token with this scope and answers any
     * UserRecoverableAuthException by allowing consent on the screen it carries.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted so that the code under test is permitted to list the two
        // accounts added next.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ANN, "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account(BOB, "com.google"));
        // A new server per test, kept in its own temporary folder, so files from one test never
        // turn up in another's find() or files().
        drive = DriveServer.start(tmp.newFolder("drive"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", drive.rootUrl()).commit();
        MediaStoreProvider.install();
        // RuntimeSettings is static and outlives a test. Without this reset, an account or a ready
        // or authorized flag set by one test would change the next.
        RuntimeSettings.accountName = "";
        RuntimeSettings.setReady(false);
        RuntimeSettings.setAuthorized(false);
        // The GoogleDriveAccess singleton also outlives the test, and releasing its resources
        // keeps anything it held for the previous test's server from being reused.
        GoogleDriveAccess.getInstance(app).releaseResources();
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    /** Waits for the activity's authorisation thread to start a screen or to finish. */
    private Intent awaitStartedOrFinished(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 600 rounds with 50 ms sleeps, about 30 s, and idles the main looper each
        // round so work posted by the thread runs. A screen started for a result is checked before
        // finishing. A null result means the activity finished without starting one.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                return next.intent;
            }
            if (activity.isFinishing()) {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("authorisation never ended");
    }

    /** Answers a started screen by running its activity and tapping its item or button. */
    private static Intent run(Class<? extends Activity> type, Intent intent, int index, int[] resultCode) {
        // setup() takes the screen through create, start and resume, so its content view exists
        // before it is tapped.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A list screen is answered by an item click at the index, and any other by clicking the
        // index-th child of the content's root group. For example, index 1 on ConsentActivity is
        // its Allow button.
        if (content instanceof ListView) {
            ((ListView) content).performItemClick(null, index, index);
        } else {
            ((ViewGroup) content).getChildAt(index).performClick();
        }
        // The result code goes out through a one-element array because the return value is already
        // the result intent.
        resultCode[0] = shadowOf(screen).getResultCode();
        return shadowOf(screen).getResultIntent();
    }

    private void grant(String account) throws Exception {
        try {
            // If getToken returns normally, no consent screen is run. Only the recoverable
            // exception leads to answering the consent screen.
            GoogleAuthUtil.getToken(app, account, SCOPE);
        } catch (UserRecoverableAuthException e) {
            run(ConsentActivity.class, e.getIntent(), 1, new int[1]); // Allow
        }
    }

    /** A JPEG whose caption is saved as the viewer saves it: the entry is queued for upload. */
    private AnnotationEntry annotatedJpeg(String name, String caption) throws Exception {
        File jpeg = new File(tmp.getRoot(), name);
        // The image is written only once per name. The update test calls this twice with the same
        // name, so the second call re-captions the same file instead of replacing its bytes.
        if (!jpeg.exists()) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        }
        AnnotationEntry entry = new AnnotationEntry().setMediaFilename(jpeg.getAbsolutePath());
        assertTrue(AnnotationUtils.updateAnnotationText(app, caption, entry, null, 0));
        return entry;
    }

    @Test
    public void optInPickerConsentCreatesTheDriveFolder() throws Exception {
        Intent start = new Intent(app, AccountsActivity.class)
                .putExtra("check_change_upload_account", true).putExtra("get_authorization", true);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, start).setup().get();

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the opt-in dialog makes the activity start the account picker for a result.
        // Idling first lets that start be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(accounts).getNextStartedActivityForResult().intent;
        int[] code = new int[1];
        Intent picked = run(AccountPickerActivity.class, picker, 0, code);
        // The picker's answer is delivered by hand, using the ordinal of the request code as the
        // activity's request code.
        accounts.onActivityResult(RequestCode.GOOGLEDRIVE_REQUEST_ACCOUNT_PICKER.ordinal(), code[0], picked);

        // Once an account is picked, the background authorisation must ask for consent, so the
        // first screen it starts has to be ConsentActivity.
        Intent consent = awaitStartedOrFinished(accounts);
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        Intent granted = run(ConsentActivity.class, consent, 1, code);
        accounts.onActivityResult(RequestCode.GOOGLEDRIVE_REQUEST_ACCESS_AUTHORIZATION.ordinal(), code[0], granted);

        // After consent the activity must finish without starting another screen. Only then are
        // the account, both flags, the upload preference and the folder checked.
        assertNull(awaitStartedOrFinished(accounts));
        assertEquals(ANN, RuntimeSettings.accountName);
        assertTrue(RuntimeSettings.isReady() && RuntimeSettings.isAuthorized());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("upload_pictures", false));
        // The folder is looked up under ANN at the path Media / app name, and must be a folder
        // rather than a file.
        DriveServer.StoredFile folder = drive.find(ANN, "Media", app.getString(R.string.app_name));
        assertNotNull(folder);
        assertEquals(DriveServer.FOLDER_MIME, folder.mimeType());
    }

    @Test
    public void uploadPutsTheAnnotatedJpegInTheFolderAndUpdatesIt() throws Exception {
        grant(ANN);
        RuntimeSettings.setReady(true);
        // grant() has already given consent for ANN, so authenticating that account must succeed
        // without any screen.
        assertTrue(MediaUploadJob.authenticateAccount(app, ANN));
        MediaUploadJob job = new MediaUploadJob(app, null);

        AnnotationEntry entry = annotatedJpeg("image-1.jpg", "Ann at the beach");
        File jpeg = new File(entry.getMediaFilename());
        assertTrue(job.uploadMedia(entry));
        // The uploaded file sits at Media/Smile/image-1.jpg with the JPEG MIME type, and its
        // content must match the local file byte for byte.
        DriveServer.StoredFile first = drive.find(ANN, "Media", "Smile", "image-1.jpg");
        assertEquals("image/jpeg", first.mimeType());
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), drive.content(first));

        // A new caption on the same file: the second upload must update the existing Drive file,
        // so its id stays the same and its content matches the re-captioned bytes.
        entry = annotatedJpeg("image-1.jpg", "Ann and Bob at the beach");
        assertTrue(job.uploadMedia(entry));
        DriveServer.StoredFile second = drive.find(ANN, "Media", "Smile", "image-1.jpg");
        assertEquals(first.id, second.id);
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), drive.content(second));
        // Counts every stored file titled image-1.jpg across the whole server. An upload that
        // created a second file instead of updating the first would make this 2.
        int files = 0;
        for (DriveServer.StoredFile f : drive.files()) {
            files += "image-1.jpg".equals(f.title()) ? 1 : 0;
        }
        assertEquals(1, files);
    }

    @Test
    public void switchingTheAccountUploadsToTheNewAccount() throws Exception {
        grant(ANN);
        grant(BOB);
        RuntimeSettings.setReady(true);
        assertTrue(MediaUploadJob.authenticateAccount(app, ANN));
        // Authenticating BOB after ANN makes BOB the upload account, so the new file must land in
        // BOB's Media/Smile folder and not in ANN's.
        assertTrue(MediaUploadJob.authenticateAccount(app, BOB));
        assertTrue(new MediaUploadJob(app, null).uploadMedia(annotatedJpeg("image-2.jpg", "Bob")));
        assertNotNull(drive.find(BOB, "Media", "Smile", "image-2.jpg"));
        assertNull(drive.find(ANN, "Media", "Smile", "image-2.jpg"));
    }

    @Test
    public void authorisationWithoutAnAccountIsAbandoned() throws Exception {
        // no account chosen -> abandoned: nothing started, the screen closes
        RuntimeSettings.setReady(true);
        // Only get_authorization is set, and accountName is still empty from setUp, so there is no
        // account to authorise. The activity must finish without starting anything and leave
        // authorized off.
        Intent authorize = new Intent(app, AccountsActivity.class).putExtra("get_authorization", true);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, authorize).setup().get();
        assertNull(awaitStartedOrFinished(accounts));
        assertFalse(RuntimeSettings.isAuthorized());
    }
}
