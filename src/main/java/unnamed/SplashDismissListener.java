package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.SplashScreenActivity;

/**
 * Dialog listener of the {@link SplashScreenActivity} that dismisses the dialog and then starts
 * the account check.
 *
 */
public class SplashDismissListener implements DialogInterface.OnClickListener {

    final SplashScreenActivity activity;

    public SplashDismissListener(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first, so it is already gone before the account check begins.
        dialog.dismiss();
        this.activity.startAccountCheck();
    }
}
