/*
 * Handles album selection in the gallery: it moves the highlight from the previously stored view
 * to the chosen one, looks up the album at that position in MediaStoreAlbums, and only when it
 * differs from the current album makes it current, stores the view, refreshes the layout and
 * clears the item selection.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.smile.GalleryViewActivity;
import com.lorsalix.retinet.smile.R;

public class GalleryAlbumSelectionListener implements AdapterView.OnItemSelectedListener {
    final GalleryViewActivity activity;

    public GalleryAlbumSelectionListener(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // Stays null when the album list is missing or the position is out of range, which skips
        // the refresh below.
        SyncRecord currentAlbum = null;

        // The old highlight is cleared before the new one is set, so reselecting the same view
        // keeps it highlighted.
        if (GalleryViewActivity.getSelectedView() != null) {
            // remove highlight from previously selected album
            GalleryViewActivity.getSelectedView().setBackgroundResource(R.drawable.album_shape);
        }
        //highlight selected album
        selectedItemView.setBackgroundResource(R.drawable.album_shape_pressed);

        if (MediaStoreAlbums.getAlbums() != null) {
            // A position past the end is logged, not thrown; e.g. position 5 with 5 albums fails
            // this test.
            if (MediaStoreAlbums.getAlbums().size() > position) {
                Log.d("GalleryViewActivity", "Selecting album: " + MediaStoreAlbums.getAlbums().get(position).getName());
                currentAlbum = MediaStoreAlbums.getAlbums().get(position);
            }
            else {
                Log.e("GalleryViewActivity", "Clicked Album position " + position + " is grater than Albums list size " + MediaStoreAlbums.getAlbums().size());
            }
        }

        //refresh the view only if album is changed
        if ((currentAlbum != null) && (MediaStoreAlbums.getCurrentAlbum() != currentAlbum)) {
            MediaStoreAlbums.setCurrentAlbum(currentAlbum);
            GalleryViewActivity.setSelectedView(selectedItemView);
            activity.refreshLayout();
            activity.clearSelection();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }
}
