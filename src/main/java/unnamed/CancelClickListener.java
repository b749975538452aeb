/*
 * Dialog button handler that cancels its dialog when clicked; the stored activity is not read in
 * this class.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MainActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    public CancelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
