/*
 * Long-press handler for the album list: it opens the album menu for the pressed position, logs
 * it, and returns true so the press counts as consumed and no plain click follows.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.smile.GalleryViewActivity;

public class GalleryAlbumLongClickListener implements AdapterView.OnItemLongClickListener {
    final GalleryViewActivity activity;

    public GalleryAlbumLongClickListener(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        activity.showAlbumMenu(position);
        Log.i("long clicked", "pos: " + position);
        return true;
    }
}
