/*
 * Dialog button handler that dismisses its dialog when clicked, which closes it without running
 * the dialog's cancel listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MainActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    public DismissClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
