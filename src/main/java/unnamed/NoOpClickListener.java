/*
 * Dialog click handler with an empty body, so clicking does nothing beyond what the dialog itself
 * does.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MainActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    public NoOpClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }

}
