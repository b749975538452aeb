/*
 * Tap handler for gallery items that passes the tapped position and row id to
 * AbstractGalleryViewActivity.openMediaPagerFrom.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryItemClickListener implements  AdapterView.OnItemClickListener {
    final AbstractGalleryViewActivity activity;

    public GalleryItemClickListener(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbstractGalleryViewActivity.openMediaPagerFrom(activity, position, id);
    }
}
