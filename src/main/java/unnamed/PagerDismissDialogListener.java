package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Button listener that only dismisses the dialog.
 *
 */
public class PagerDismissDialogListener implements DialogInterface.OnClickListener {

    final MediaViewPagerActivity activity;
    
    /**
     * Constructor.
     * @param mediaViewPagerActivity The parent media view pager activity.
     */
    public PagerDismissDialogListener(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     * int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button only closes the dialog. Nothing is deleted, and the button index is ignored.
        dialog.dismiss();
    }

}
