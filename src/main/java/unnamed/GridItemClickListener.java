/*
 * Click handler for grid-cell checkboxes that brings the activity's selected ids in line with the
 * box's new state, ends select-all when a box is unchecked, and then refreshes the menu.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.lorsalix.retinet.smile.R;

import java.util.List;

class GridItemClickListener implements View.OnClickListener {

    final GalleryCursorAdapter adapter;

    GridItemClickListener(GalleryCursorAdapter adapter) {

        this.adapter = adapter;

    }

    @Override
    public void onClick(View v) {

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.gridview_check_box_view);
        // The tag is the Long media id set by bindGridCell.
        long mediaId = (Long) checkBox.getTag();

        List<Long> checkedIds = this.adapter.getCheckedIds();

        if (checkBox.isChecked()) {
            if (!checkedIds.contains(mediaId)) {
                checkedIds.add(mediaId);
            }
        } else {
            // The long is boxed to Long, so remove(Object) is chosen and the id is removed by
            // value, not by index.
            checkedIds.remove(mediaId);
            if (this.adapter.isSelectAll()) {
                this.adapter.leaveSelectAll();
            }
        }

        this.adapter.onSelectionChanged();

    }

}
