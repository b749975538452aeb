/*
 * Handles the select-all toggle. It stores the toggle's state in the activity, then clears the
 * checked ids and redraws the list unless a one-shot suppress flag is set. onSelectionChanged is
 * called in every case.
 */
package unnamed;

import android.widget.CompoundButton;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

public class NicknamesToggleListener implements CompoundButton.OnCheckedChangeListener
{

    final NicknamesBaseViewActivity activity;

    public NicknamesToggleListener( NicknamesBaseViewActivity activity)
    {
  this.activity = activity;
    } // NicknamesToggleListener

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton
     * , boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView.isChecked())
        {
      activity.selectAllChecked = true;
        }
        else
        {
      activity.selectAllChecked = false;
        }

        // suppressSelectionClear skips the clear for exactly one change and is reset here, so the
        // next toggle clears again.
        if (activity.suppressSelectionClear)
        {
      activity.suppressSelectionClear = false;
        }
        else
        {
            // clear the checked long set
      activity.checkedIds.clear();
            // Redrawing makes getView re-add the id of each shown row while select-all is on.
            if (activity.adapter != null)
            {
                // update the list view
    	  activity.adapter.notifyDataSetChanged();
            }

        }
  activity.onSelectionChanged();
    } // onCheckedChanged

} // NicknamesToggleListener
