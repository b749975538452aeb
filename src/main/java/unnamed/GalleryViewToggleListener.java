/*
 * Reacts to the select-all toggle: it sets selectAll from the button state, resets the active item
 * position to -1, and finally refreshes the view and the menu.
 */
package unnamed;

import android.widget.CompoundButton;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryViewToggleListener implements CompoundButton.OnCheckedChangeListener {
    final AbstractGalleryViewActivity activity;

    public GalleryViewToggleListener(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
            activity.selectAll = true;
        }
        else {
            activity.selectAll = false;
        }
        AbstractGalleryViewActivity.activeItemPosition = -1;
        // keepSelection is a one-shot flag: when set, the current selection survives this toggle
        // and the flag is cleared; otherwise the selected ids are cleared and the adapter, if any,
        // redraws.
        if (activity.keepSelection) {
            activity.keepSelection = false;
        }
        else {
            activity.selectedIds.clear();
            if (activity.galleryAdapter != null) {
                activity.galleryAdapter.notifyDataSetChanged();
            }
        }
        activity.refreshView();
        activity.updateMenuState();
    }
}
