/*
 * Dialog button handler that backs out of account setup: it clears the ready flag in
 * RuntimeSettings, saves the upload-pictures setting as false, then dismisses the dialog and
 * finishes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AccountsActivity;
import com.lorsalix.retinet.smile.SettingsActivity;

public class AccountsCancelListener implements DialogInterface.OnClickListener {
    final AccountsActivity activity;

    public AccountsCancelListener(AccountsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RuntimeSettings.setReady(false);

        SettingsActivity.saveUploadPictures(activity.getApplicationContext(), false);

        dialog.dismiss();
        activity.finish();
    }
}
