/*
 * Keeps the activity's checked-id list in step with a row's checkbox. A click reads the row id
 * that getView stored as the tag, adds it once when checked and removes it when unchecked.
 * Unchecking while select-all is on also notifies the activity.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.lorsalix.retinet.smile.R;

class NicknameCheckBoxListener implements View.OnClickListener {



 NicknameCheckBoxListener( NicknamesCursorAdapter adapter )
  {
    this.owner = adapter;
  }

  final NicknamesCursorAdapter owner;

    @Override
    public void onClick(View v)
    {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.nickname_check_box_view);
        long rowId = (Long) checkBox.getTag();
        // isChecked already reports the state after the click, because a CheckBox toggles before
        // calling its click listener.
        if (checkBox.isChecked())
        {
            if (owner.getCheckedIds()
                        .contains(new Long(rowId)))
            {
              
            }
            else
            {
                owner.getCheckedIds().add(
                            new Long(rowId));
            }

        }
        else
        {
            // remove the row id from the list of checked items.
            owner.getCheckedIds().remove(
                        new Long(rowId));

            if (owner.isSelectAllChecked()) {
                owner.onItemUnchecked();
            }
        }

    } // onClick

};
