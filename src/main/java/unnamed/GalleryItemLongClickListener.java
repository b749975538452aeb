/*
 * Long-press handler for gallery items that passes the position and row id to openMediaViewerFrom
 * and returns true, marking the press as consumed so no click follows.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final AbstractGalleryViewActivity activity;

    public GalleryItemLongClickListener(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id) {
        AbstractGalleryViewActivity.openMediaViewerFrom(activity, position, id);
        return true;
    }
}
