/*
 * Confirm button of the delete dialog: it asks the activity to delete its checked nicknames, then
 * closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

public class NicknamesDeleteConfirmListener implements DialogInterface.OnClickListener
{

    final NicknamesBaseViewActivity activity;

    public NicknamesDeleteConfirmListener( NicknamesBaseViewActivity activity)
    {
  this.activity = activity;
    } // NicknamesDeleteConfirmListener

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
  // The activity's deleteChecked decides which rows go; the which argument is not consulted.
  activity.deleteChecked();
        dialog.dismiss();
    } // onClick

} // NicknamesDeleteConfirmListener
