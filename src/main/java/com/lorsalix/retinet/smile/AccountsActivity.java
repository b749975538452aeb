/*
 * Handles account selection and Drive authorization for picture upload, driven by boolean extras
 * on the launching intent. onCreate either asks through a dialog whether to upload, opens the
 * account picker, or starts a background authentication thread. uploadAccountChange and
 * authorizing stay true while an account choice or an authorization is outstanding.
 * finishWithResult only finishes once both are false, returning resultCode to the caller or to the
 * parent activity. Picker and authorization results update RuntimeSettings and the upload setting,
 * switch resultCode to RESULT_CANCELED when the user declines, and may start authentication again.
 */
package com.lorsalix.retinet.smile;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

import unnamed.AccountsCancelListener;
import unnamed.AccountsConfirmListener;
import unnamed.AccountsRefreshTask;
import unnamed.ImageUtils;
import unnamed.MediaUploadJob;
import unnamed.RequestCode;
import unnamed.RuntimeSettings;
import unnamed.StreamUtils;
import unnamed.StringUtils;

/**
 * Activity to manage accounts
 */
public class AccountsActivity extends Activity {

    /**
     * Set to this in onCreate; used for connectivity checks and for saving settings from activity
     * results.
     */
    private Context activityContext = null;
    /**
     * Static, so isInForeground reports whether any instance of this activity is between onResume and
     * onPause.
     */
    private static boolean resumed = false;
    /**
     * True while an account choice is pending; only the account picker's result clears it.
     */
    private boolean uploadAccountChange = false;
    /**
     * Returned by finishWithResult; starts as RESULT_OK and becomes RESULT_CANCELED when the
     * picker or the authorization is declined.
     */
    private int resultCode = Activity.RESULT_OK;

    /**
     * Set when an account change also asked for authorization, so the picker's result goes on to
     * start the auth thread.
     */
    private boolean authorizeRequested = false;
    private boolean authorizing = false;

    public static Context getActivityContext(AccountsActivity activity) {
        return activity.activityContext;
    }

    public static void chooseAccountFrom(AccountsActivity activity, Context context) {
        activity.chooseLoginAccount(context);
    }

    private void chooseLoginAccount(Context context) {
        Log.i("AccountsActivity", String.format("Choosing login account... (previously selected %s)", RuntimeSettings.accountName));
        MediaUploadJob.isPlayServicesAvailable(context);
        MediaUploadJob.startAccountPicker(context);
        // Ready is set as soon as the picker starts; a cancelled pick sets it back to false in
        // onActivityResult.
        RuntimeSettings.setReady(true);
    }

    public static boolean isInForeground() {
        return resumed;
    }

    private void finishWithResult() {
        // Stays open while an account choice or an authorization is outstanding.
        if (canFinish()) {
            // When the activity is hosted inside a parent activity, the result is set on the
            // parent instead.
            if (this.getParent() == null) {
                setResult(resultCode, null);
            } else {
                this.getParent().setResult(resultCode, null);
            }
            finish();
        }
    }

    private boolean canFinish() {
        return !uploadAccountChange && !authorizing;
    }

    private Context currentContext() {
        return this.activityContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
        Intent previousIntent = getIntent();
        if (previousIntent != null) {
            // Checking an upload account change needs GET_ACCOUNTS and shows the yes/no dialog
            // first; a direct account change opens the picker without that permission check;
            // authorization alone starts the auth thread.
            if (ImageUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)
                    && previousIntent.getBooleanExtra("check_change_upload_account", false)) {
                uploadAccountChange = true;
                if (previousIntent.getBooleanExtra("get_authorization", false)) {
                    authorizeRequested = true;
                    authorizing = true;
                }
                this.showUploadDialog(this);
            } else if (previousIntent.getBooleanExtra("change_upload_account", false)) {
                uploadAccountChange = true;
                if (previousIntent.getBooleanExtra("get_authorization", false)) {
                    authorizeRequested = true;
                    authorizing = true;
                }
                this.chooseLoginAccount(this);
            } else if (previousIntent.getBooleanExtra("get_authorization", false)) {
                authorizing = true;
                this.startAuthThread();
            }
        }
    }

    private void startAuthThread() {
        // Each call starts a new thread, so authentication runs off the main thread.
        new Thread(new AccountsRefreshTask(this)).start();
    }


    public void authenticateAccount() {
        // Any missing precondition (permission, ready state, non-blank account, connectivity) ends
        // the authorization and tries to finish with the current resultCode.
        if (!ImageUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS) ||
                !RuntimeSettings.isReady() ||
                RuntimeSettings.accountName == null ||
                StringUtils.isBlank(RuntimeSettings.accountName) ||
                !StreamUtils.isConnected(this.currentContext()) ||
                !StreamUtils.isOnline(this.currentContext())) {
            authorizing = false;
            this.finishWithResult();
            return;
        }

        Log.i("AccountsActivity", String.format("Authenticating account (%s) for Drive access...", RuntimeSettings.accountName));
        // UserRecoverableAuthIOException is a GoogleAuthIOException, itself an IOException, so the
        // catches run most specific first; every failure except a recoverable one that carries an
        // intent clears authorizing and finishes.
        try {
            MediaUploadJob.authenticateAccount(this.currentContext(), RuntimeSettings.accountName);
            RuntimeSettings.setAuthorized(true);
            authorizing = false;
            this.finishWithResult();
        } catch (UserRecoverableAuthIOException recoveryError) {
            // The consent screen's result comes back as GOOGLEDRIVE_REQUEST_ACCESS_AUTHORIZATION,
            // and authorizing stays true meanwhile so the activity does not finish.
            if (recoveryError.getIntent() != null)
                this.startActivityForResult(recoveryError.getIntent(), RequestCode.GOOGLEDRIVE_REQUEST_ACCESS_AUTHORIZATION.ordinal());
            else {
                authorizing = false;
                this.finishWithResult();
            }
        } catch (GoogleAuthIOException gse) {
            gse.printStackTrace();
            authorizing = false;
            this.finishWithResult();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            authorizing = false;
            this.finishWithResult();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            authorizing = false;
            this.finishWithResult();
        }
    }

    public void showUploadDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(this.getString(R.string.picture_upload_dialog_title));
        dialogBuilder.setMessage(R.string.picture_upload_dialog_message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(this.getString(R.string.yes), new AccountsConfirmListener(this));
        dialogBuilder.setNegativeButton(this.getString(R.string.no), new AccountsCancelListener(this));
        dialogBuilder.setIcon(R.drawable.ic_action_upload);
        dialogBuilder.create().show();
    }

    @Override
    protected void onPause() {
        // Together with onResume, brackets the window that isInForeground reports.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RequestCode requestCodeIndex = RequestCode.values()[requestCode];
        switch (requestCodeIndex) {
            case GOOGLEDRIVE_REQUEST_ACCOUNT_PICKER:
                // Receiving a result from the AccountPicker
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // Only a non-empty name that differs, ignoring case, from the stored one is
                    // saved; for example, picking "Name" while "name" is stored changes nothing.
                    String oldAccountName = RuntimeSettings.accountName;
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null && !accountName.isEmpty()) {
                        if (!accountName.equalsIgnoreCase(oldAccountName)) {
                            RuntimeSettings.accountName = accountName;
                            SettingsActivity.saveMainAccountName(activityContext);
                        }
                    }
                } else {
                    // A cancelled pick or one without extras turns upload off and reports
                    // cancellation.
                    RuntimeSettings.setReady(false);
                    SettingsActivity.saveUploadPictures(activityContext, false);
                    this.resultCode = RESULT_CANCELED;
                }
                uploadAccountChange = false;
                // Runs even after a cancel; authenticateAccount then sees ready as false and
                // finishes.
                if (authorizeRequested) {
                    startAuthThread();
                }
                break;
            case GOOGLEDRIVE_REQUEST_ACCESS_AUTHORIZATION:
                // Receiving a result from the authorization request
                if (resultCode == RESULT_OK) {
                    // Access granted: authenticate again, which now creates the Drive folder and
                    // ends the authorization itself.
                    startAuthThread();
                    // authorizing stays true here, so the finishWithResult call below does not
                    // finish; the auth thread's outcome ends it.
                    break;
                } else {
                    // A denied authorization turns upload off and clears both the ready and
                    // authorized states.
                    SettingsActivity.saveUploadPictures(this.getApplicationContext(), false);
                    RuntimeSettings.setReady(false);
                    RuntimeSettings.setAuthorized(false);
                    this.resultCode = RESULT_CANCELED;
                }
                authorizing = false;
                break;
            case GOOGLEPLAY_AVAILABILITY_CHECK:
                Log.i("AccountsActivity", String.format("onActivityResult for checking Google Play Availability returns: %d", resultCode));
                break;
        }
        // Runs for every request code but finishes only once nothing is pending.
        this.finishWithResult();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
