/*
 * Drives the app's launch sequence under Robolectric and checks what SplashScreenActivity and
 * MainActivity show and start, depending on the default SharedPreferences. Each test opens one
 * activity at a time through startSplash or startMain. Both first call close, so the single field
 * open always refers to the live activity and tearDown can finish it. Dialog checks go through
 * dialog, which returns the latest AlertDialog only while it is still showing. Time-based
 * behaviour such as the splash delay is advanced by idling the main looper, not by sleeping.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceCamera;
import stubs.DisplaySurfaceView;
import stubs.MediaStoreProvider;
import unnamed.RequestCode;

/** The start (J1, J2): splash, welcome, upload opt-in, upgrade prompt and the EULA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DisplaySurfaceView.class})
public class MainStartTest {

    // Default preferences of the test application. A test writes them before startSplash to set up
    // a returning or upgrading install, or reads them afterwards to check what the flow stored.
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The activity most recently built by startSplash or startMain; it is null after close.
    private ActivityController<? extends Activity> open;

    @Before
    public void setUp() {
        // Installed before any activity is built, so every activity sees them from its first
        // lifecycle call.
        DeviceCamera.install(RuntimeEnvironment.getApplication());
        MediaStoreProvider.install();
    }

    @After
    public void tearDown() {
        close();
    }

    private void close() {
        // The isDestroyed check keeps a controller that already reached onDestroy from being
        // driven through pause, stop and destroy a second time.
        if (open != null && !open.get().isDestroyed()) {
            open.pause().stop().destroy();
        }
        open = null;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every posted task that falls due; for
        // example, idle(3000) is what makes the splash's welcome image turn visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SplashScreenActivity startSplash() {
        close();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        open = splash;
        return splash.get();
    }

    private MainActivity startMain() {
        close();
        // Clears Robolectric's record of dialogs, so dialog() cannot return one left over from an
        // earlier activity. The 300 ms idle lets delayed launch work run before the test looks for
        // the EULA.
        ShadowDialog.reset();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        open = main;
        idle(300);
        return main.get();
    }

    private static ShadowActivity.IntentForResult next(Activity activity, Class<?> expected) {
        // Takes the next activity start recorded on the given activity, asserts its target class
        // by name, and returns it so the caller can inspect the request code and extras.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks a DialogInterface.BUTTON_* button, then idles 100 ms so the work the click posts
        // has run before the caller asserts.
        dialog.getButton(which).performClick();
        idle(100);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null means no dialog was ever shown or the latest one was dismissed, so
        // assertNull(dialog()) asserts that nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void firstRunGoesThroughSplashWelcomeAndOptInToTheCameraWithTheEulaOnce() {
        SplashScreenActivity splash = startSplash();
        // On the first run the splash image shows at once, while the welcome image stays invisible
        // until 3 s of looper time have passed.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageview_splash).getVisibility());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.imageview_smile_welcome).getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageview_smile_welcome).getVisibility());
        assertTrue(splash.findViewById(R.id.imagebutton_close_welcome).performClick());

        ShadowActivity.IntentForResult optIn = next(splash, AccountsActivity.class);
        // The opt-in is started for a result with the UPLOAD_SETTINGS ordinal. Answering it with
        // RESULT_CANCELED still leads on to MainActivity, and the splash finishes.
        assertEquals(RequestCode.UPLOAD_SETTINGS.ordinal(), optIn.requestCode);
        assertTrue(optIn.intent.getBooleanExtra("check_change_upload_account", false));
        assertTrue(optIn.intent.getBooleanExtra("get_authorization", false));
        shadowOf(splash).callOnActivityResult(optIn.requestCode, Activity.RESULT_CANCELED, null);
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());

        MainActivity main = startMain();
        // The EULA title begins with "Smile v". Accepting it keeps MainActivity running and stores
        // eula_1 = true, which the second start below depends on.
        AlertDialog eula = dialog();
        assertTrue(String.valueOf(shadowOf(eula).getTitle()).startsWith("Smile v"));
        press(eula, DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        assertTrue(preferences.getBoolean("eula_1", false));

        // Second start: straight to the camera, no splash and no EULA.
        splash = startSplash();
        // On the second start the splash image view is absent from the hierarchy, and control
        // passes straight to MainActivity.
        assertNull(splash.findViewById(R.id.imageview_splash));
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        startMain();
        assertNull(dialog());
    }

    @Test
    public void cancellingTheEulaClosesTheCamera() {
        MainActivity main = startMain();
        // The negative button finishes MainActivity and leaves eula_1 unset.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertFalse(preferences.getBoolean("eula_1", false));
    }

    @Test
    public void storedUpgradeModeAsksForTheUpgradeThenChecksTheAccount() {
        // Stored state of not first run, last version code 1 and response code 2 makes the splash
        // open the upgrade dialog. The positive button opens the store page, and a cancelled
        // APP_UPGRADE result then continues to AccountsActivity.
        preferences.edit().putBoolean("main_first_time", false).putInt("main_last_app_version_code", 1)
                .putInt("main_annot_response_code", 2).commit();
        SplashScreenActivity splash = startSplash();
        AlertDialog upgrade = dialog();
        assertEquals(splash.getString(R.string.require_app_upgrade_dialog_title), String.valueOf(shadowOf(upgrade).getTitle()));
        press(upgrade, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorsalix.retinet.smile", store.getDataString());
        shadowOf(splash).callOnActivityResult(RequestCode.APP_UPGRADE.ordinal(), Activity.RESULT_CANCELED, null);
        next(splash, AccountsActivity.class);
    }

    @Test
    public void aNewerVersionResetsTheUpgradeMode() {
        // With last version code 0 and response code 1, the splash shows no dialog, goes to
        // MainActivity, resets the response code to -1 and records 1 as the last version code.
        preferences.edit().putBoolean("main_first_time", false).putInt("main_last_app_version_code", 0)
                .putInt("main_annot_response_code", 1).commit();
        SplashScreenActivity splash = startSplash();
        assertNull(dialog());
        next(splash, MainActivity.class);
        assertEquals(-1, preferences.getInt("main_annot_response_code", 0));
        assertEquals(1, preferences.getInt("main_last_app_version_code", 0));
    }
}
