/*
 * Dialog button handler for accepting: it saves the upload-pictures setting as true, then starts
 * the account choice through AccountsActivity.chooseAccountFrom with the activity's context, and
 * only then dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AccountsActivity;
import com.lorsalix.retinet.smile.SettingsActivity;

public class AccountsConfirmListener implements DialogInterface.OnClickListener {
    final AccountsActivity activity;

    public AccountsConfirmListener(AccountsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.saveUploadPictures(activity.getApplicationContext(), true);
        AccountsActivity.chooseAccountFrom(activity, AccountsActivity.getActivityContext(activity));
        dialog.dismiss();
    }
}
