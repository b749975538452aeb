package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Listener to dismiss an AlertDialog without performing any other action.
 * 
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {

    final MediaViewActivity activity;

    public DismissDialogListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     * int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button only closes the dialog. The button index is ignored.
        dialog.dismiss();
    }

}
