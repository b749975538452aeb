/*
 * Decides at app start whether to show a splash and welcome screen, offer an upgrade, or go
 * straight on to MainActivity. onCreate loads the saved first-run flag, version code and mode,
 * then calls checkVersionChange, which resets the mode when the installed version is newer. From
 * the splash or welcome path, checkUpgradeOrProceed either shows the upgrade dialog or starts the
 * account check. Results come back through onActivityResult and end in proceedToMain, which starts
 * MainActivity once, saves the state and finishes this activity.
 */
package com.lorsalix.retinet.smile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ImageUtils;
import unnamed.RequestCode;
import unnamed.RuntimeSettings;
import unnamed.SplashDialogListener;
import unnamed.SplashDismissListener;
import unnamed.SplashScreenRunnable;
import unnamed.SplashToastRunnable;

/**
 * 应用启动页面(框架)
 *
 */
public class SplashScreenActivity extends Activity {
    /**
     * Loaded by loadSettings, replaced by checkVersionChange and written back by saveSettings.
     */
    private static int lastAppVersionCode = 0;

    /**
     * Set only on the splash branch of onCreate and used by openPlayStore.
     */
    private static String marketUrl;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;

    private Handler handler;

    private Runnable splashRunnable;

    /**
     * Persisted as main_first_time; once the splash branch has run it is cleared, so later starts
     * skip the welcome.
     */
    private boolean firstTime = true;

    /**
     * Guards proceedToMain so that MainActivity is started at most once, even if several results
     * or callbacks call it.
     */
    private AtomicBoolean launched = new AtomicBoolean(false);

    // Splash and welcome views
    private ImageView splashImage = null;
    private ImageView welcomeImage = null;
    private ImageButton closeWelcomeButton = null;
    private Context context = null;

    /**
     * The title and message depend on isModeTwo. With Play Services there are yes and no buttons;
     * without it there is only a dismiss button. The dialog cannot be cancelled, so one of the
     * listeners always decides what happens next.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder mainDialog = new AlertDialog.Builder(this);

        mainDialog.setTitle(getString(RuntimeSettings.isModeTwo() ? R.string.require_app_upgrade_dialog_title
                : R.string.recommend_app_upgrade_dialog_title));

        String message = getString(RuntimeSettings.isModeTwo() ? R.string.require_app_upgrade_message
                : R.string.recommend_app_upgrade_message);

        if (ImageUtils.isPlayServicesAvailable(this)) {
            message += getString(R.string.app_upgrade_request_message);
        } else {
            // Without Play Services, the notice text is added only when isModeTwo is false.
            if (!RuntimeSettings.isModeTwo()) {
                message += getString(R.string.app_upgrade_notice_message);
            }
        }

        mainDialog.setMessage(message);
        mainDialog.setCancelable(false);
        if (ImageUtils.isPlayServicesAvailable(this)) {
            mainDialog.setPositiveButton(getString(R.string.yes),
                    new SplashDialogListener(this));

            mainDialog.setNegativeButton(getString(R.string.no),
                    new SplashDismissListener(this));
        } else {
            mainDialog.setNegativeButton(getString(R.string.dismiss),
                    new SplashDismissListener(this));
        }

        mainDialog.setIcon(android.R.drawable.ic_dialog_alert);
        mainDialog.create().show();
    }

    /**
     * saveSettings runs before finish so that the cleared first-run flag and the new version code
     * are stored.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
        saveSettings();
        finish();
    }

    private void initPreferencesEditor() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
    }

    public void showWelcome() {
        splashImage.setVisibility(View.INVISIBLE);
        welcomeImage.setVisibility(View.VISIBLE);
        closeWelcomeButton.setVisibility(View.VISIBLE);
    }

    public void showMessage(String text) {
        // Launch toast message in main UI thread
        runOnUiThread(new SplashToastRunnable(this, text));
    }

    protected void hideWelcome() {
        welcomeImage.setVisibility(View.INVISIBLE);
        closeWelcomeButton.setVisibility(View.INVISIBLE);
    }

    protected void proceedToMain() {
        // Locking on the flag makes the check and the set one step, so two calls at the same time
        // still launch only once.
        synchronized (launched) {
            if (!launched.get()) {
                launched.set(true);
                startMainActivity();
            }
        }
    }

    /**
     * If the package lookup fails, the current code stays 0. No reset happens then, and the stored
     * code becomes 0. Example: a stored 5 and an installed 6 reset the mode to -1 and store 6.
     */
    protected void checkVersionChange() {
        int curAppVersionCode = 0;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            curAppVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SplashScreenActivity", "Unable to determine current app version code. Ignored.");

            e.printStackTrace();
        }

        // An equal or lower version keeps the loaded mode.
        if (curAppVersionCode > lastAppVersionCode) {
            // Reset the annotation response code after an app upgrade.
            RuntimeSettings.setMode(-1);
        }

        lastAppVersionCode = curAppVersionCode;
    }

    protected void checkUpgradeOrProceed() {
        if (RuntimeSettings.isModeOneOrTwo()) {
            showUpgradeDialog();
        } else {
            startAccountCheck();
        }
    }

    /**
     * The store's result comes back as APP_UPGRADE; if the intent cannot be started, the account
     * check runs at once instead.
     */
    public void openPlayStore() {
        try {
            // 打开应用于google play(google play如何访问您所指定的应用程序)
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(marketUrl)), RequestCode.APP_UPGRADE.ordinal());
        } catch (Exception e) {
            showMessage("Google Play Store access error. Please check.");
            Log.w("SplashScreenActivity",
                    "Google Play Store access error when trying to upgrade Smile App. Ignored.");

            // We should continue
            startAccountCheck();
        }
    }

    /**
     * The result comes back with UPLOAD_SETTINGS, which falls into the default branch of
     * onActivityResult and so reaches proceedToMain.
     */
    public void startAccountCheck() {
        Intent intent = new Intent(context, AccountsActivity.class);

        intent.putExtra("check_change_upload_account", true);
        intent.putExtra("get_authorization", true);
        startActivityForResult(intent, RequestCode.UPLOAD_SETTINGS.ordinal());
    }

    protected void saveSettings() {
        initPreferencesEditor();

        // By the time this runs from startMainActivity, onCreate has already cleared firstTime on
        // the splash branch.
        preferencesEditor.putBoolean("main_first_time", firstTime);
        preferencesEditor.putInt("main_last_app_version_code",
                lastAppVersionCode);
        preferencesEditor.putInt("main_annot_response_code",
                RuntimeSettings.getMode());
        preferencesEditor.apply();

        Log.d("SplashScreenActivity", "Settings saved persistently");
    }

    protected void loadSettings() {
        initPreferencesEditor();

        firstTime = preferences.getBoolean("main_first_time", firstTime);
        lastAppVersionCode = preferences.getInt("main_last_app_version_code",
                lastAppVersionCode);
        // A missing key gives -1, the same value checkVersionChange uses to reset the mode.
        RuntimeSettings.setMode(preferences.getInt("main_annot_response_code", -1));

        Log.d("SplashScreenActivity", "Settings loaded from persistent source.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is the ordinal that was passed to startActivityForResult, so indexing
        // values() maps it back to the enum.
        RequestCode request = RequestCode.values()[requestCode];

        Log.d("SplashScreenActivity",
                String.format("Activity result gets code %s with result %d",
                        request.name(), resultCode));

        switch (request) {
            case APP_UPGRADE:
                // Continue with the account check after returning from the store.
                startAccountCheck();
                break;

            default:
                proceedToMain();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closing the welcome continues along the same path as the later start that skips the splash.
     */
    public void onClickCloseWelcome(View view) {
        hideWelcome();
        checkUpgradeOrProceed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("SplashScreenActivity", "App is starting...");
        super.onCreate(savedInstanceState);

        context = this;

        loadSettings();
        checkVersionChange();

        // The layout is set up only on the first run or when an upgrade applies; otherwise the app
        // goes straight to main without showing any view.
        if (firstTime || RuntimeSettings.isModeOneOrTwo()) {
            Log.d("SplashScreenActivity",
                    "Splash is being created during starting...");
            setContentView(R.layout.activity_splash);
            splashImage = (ImageView) findViewById(R.id.imageview_splash);
            splashImage.setVisibility(View.VISIBLE);
            closeWelcomeButton = (ImageButton) findViewById(R.id.imagebutton_close_welcome);
            welcomeImage = (ImageView) findViewById(R.id.imageview_smile_welcome);
            if (firstTime) {
                handler = new Handler();
                splashRunnable = new SplashScreenRunnable(this);
                // The runnable is posted to run after 3000 ms; stopSplashScreen removes it if the
                // splash is tapped first.
                handler.postDelayed(splashRunnable, 3000);
            } else {
                splashImage.setVisibility(View.INVISIBLE);

                // Fall through to check upgrade if not first time.
                checkUpgradeOrProceed();
            }

            // The store link is built from the running package name.
            marketUrl = "market://details?id=" + getPackageName();
            // Cleared only in memory here; saveSettings stores it when startMainActivity runs.
            firstTime = false;
        } else {
            Log.d("SplashScreenActivity", "Starting main activity...");
            proceedToMain();
        }
    }

    /**
     * Depends on handler and splashRunnable, which only the first-run branch of onCreate creates.
     */
    public void stopSplashScreen(View view) {
        // Cancel the pending splash callback and show welcome
        handler.removeCallbacks(splashRunnable);
        showWelcome();
    }
}
