package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.lorsalix.retinet.smile.R;

/**
 * Keeps the checked id list in step with a user click on a row's box.
 */
class NicknameCheckBoxListener implements View.OnClickListener {



 NicknameCheckBoxListener( NicknamesCursorAdapter activity )
  {
    this.owner = activity;
  }

  final NicknamesCursorAdapter owner;

    @Override
    public void onClick(View v)
    {
        CheckBox cb = null;
        long index = 0;

        cb = (CheckBox) v.findViewById(R.id.nickname_check_box_view);
        // The tag was set to the row id in getView.
        index = (Long) cb.getTag();
        if (cb.isChecked())
        {
            if (owner.getCheckedIds()
                        .contains(new Long(index)))
            {
              
            }
            else
            {
                owner.getCheckedIds().add(
                            new Long(index));
            }

        }
        else
        {
            // remove the index from the list of checked items.
            owner.getCheckedIds().remove(
                        new Long(index));

            // Unchecking a row while select-all is on is reported to the activity through
            // onItemUnchecked.
            if (owner.isSelectAllChecked()) {
                owner.refreshSelectionState();
            }
        }

    } // onClick

};
