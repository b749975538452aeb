package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Button listener for the action delete dialog.
 * 
 */
public class PagerDeleteDialogListener implements DialogInterface.OnClickListener {

    final MediaViewPagerActivity activity;

    /**
     * Constructor.
     * @param mediaViewPagerActivity The parent media view pager activity.
     */
    public PagerDeleteDialogListener(MediaViewPagerActivity mediaViewPagerActivity) {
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
        // Deletion runs before dismissal, so if it throws the dialog stays open. Unlike the
        // single-view delete listener, the activity is not finished.
        MediaViewPagerActivity.deleteMediaFor(activity);
        dialog.dismiss();
    }

}
