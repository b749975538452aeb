/*
 * Dialog button handler that only closes the dialog, whichever button it is attached to. The
 * activity's checked ids and nickname data are left as they were, and no callback on the activity
 * runs.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

public class NicknamesDismissListener implements DialogInterface.OnClickListener
{

    final NicknamesBaseViewActivity activity;

    public NicknamesDismissListener( NicknamesBaseViewActivity activity)
    {
        this.activity = activity;
    } // NicknamesDismissListener
	
    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Dismiss Dialog.
        dialog.dismiss();
    } // onClick
    
} // NicknamesDismissListener
