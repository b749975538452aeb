/*
 * Dialog button handler that asks the splash activity to open the Play Store and then dismisses
 * the dialog, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.SplashScreenActivity;

public class SplashDialogListener implements DialogInterface.OnClickListener {

    final SplashScreenActivity activity;

    public SplashDialogListener(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openPlayStore();
        dialog.dismiss();
    }
}
