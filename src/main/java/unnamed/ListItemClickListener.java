/*
 * Click handler for list-row checkboxes that adds or removes the row's media id in the activity's
 * selection to match the box, ends select-all when a box is unchecked, then refreshes the menu.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.lorsalix.retinet.smile.R;

import java.util.List;

class ListItemClickListener implements View.OnClickListener {

    final GalleryCursorAdapter adapter;

    ListItemClickListener(GalleryCursorAdapter adapter) {

        this.adapter = adapter;

    }

    @Override
    public void onClick(View v) {

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.media_check_box_view);
        // Reads back the Long id that bindListRow stored as the tag.
        long mediaId = (Long) checkBox.getTag();

        List<Long> checkedIds = this.adapter.getCheckedIds();

        if (checkBox.isChecked()) {
            if (!checkedIds.contains(mediaId)) {
                checkedIds.add(mediaId);
            }
        } else {
            // The long is boxed to Long, so this removes the id by value rather than by index.
            checkedIds.remove(mediaId);
            if (this.adapter.isSelectAll()) {
                this.adapter.leaveSelectAll();
            }
        }

        this.adapter.onSelectionChanged();

    }

}
