/*
 * Fills the album grid from the static list that MediaStoreAlbums.getAlbums() returns, so item
 * positions are indices into that list. Each item shows a thumbnail loaded through the gallery
 * activity's shared media cache at a fixed pixel size, or a placeholder when no cover file exists,
 * and a title made of the album name and its count. The album equal to
 * MediaStoreAlbums.selectDefaultAlbum() gets the pressed background and its view is reported to
 * the hosting GalleryViewActivity. The album named by RuntimeSettings.captureAlbumName gets a bold
 * title and a highlighted marker button.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;
import com.lorsalix.retinet.smile.GalleryViewActivity;
import com.lorsalix.retinet.smile.R;

import java.io.File;
import java.util.List;

/**
 * Adapter for the album thumbnail GridView. Also marks the last-used album and the current
 * capture album.
 */
public class AlbumAdapter extends BaseAdapter {

    /**
     * Drawable shown on the thumbnail button when an album has no cover file on disk.
     */
    final int placeholderResId = R.drawable.smile_loader_stub_light_transparent;

    /**
     * Used for resources and album detail reloads, and reportLastAlbumView casts it to
     * GalleryViewActivity, so the adapter expects that activity as its context.
     */
    private Context context;
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        List<SyncRecord> albums = MediaStoreAlbums.getAlbums();
        // Read fresh on each call; getView indexes the same list, so counts and positions agree
        // only while the list is unchanged between calls.
        return albums.size();
    }

    /**
     * Constructor.
     * @param context The Context that is using this Adapter object.
     */
    public AlbumAdapter(Context context) {
        this.context = context;
        // Pixel size handed to the media cache for every thumbnail load.
        thumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_album_thumbnail_size);
    }

    
    /**
     * Gives the activity the view of the default album; nothing happens when no context is held.
     */
    private void reportLastAlbumView(View view) {
        if (this.context != null) {
            ((GalleryViewActivity) context).setLastAlbumView(view);
        }
    }

    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected int thumbnailSize;
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        
        AlbumViewHolder holder = null;
        // New views get a holder stored in their tag, so recycled views skip the findViewById
        // lookups.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_item, null);
            holder = new AlbumViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.textview_album_title);
            holder.thumbnailButton = (ImageButton) view.findViewById(R.id.imagebutton_album_image);
            holder.currentAlbumButton = (ImageButton) view.findViewById(R.id.imagebutton_current_capture_album);
            
            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }
        
        SyncRecord album = MediaStoreAlbums.getAlbums().get(position);
        if (album != null) {
            holder.thumbnailButton.setTag(position);
            File thumbFile = new File(album.getId());
            // The album id is used as the cover file path; if that file is gone, reloading the
            // album details may give the record a new id, so the file is built again from it.
            if (!thumbFile.exists()) {
                // refresh old cached album data
                MediaStoreAlbums.loadAlbumDetails(this.context, album);
                thumbFile = new File(album.getId());
            }
            Uri thumbFileUri = Uri.fromFile(thumbFile);
            if (thumbFile != null && thumbFile.exists() && thumbFileUri != null) {
                AbstractGalleryViewActivity.mediaCache.loadThumbnail(thumbFileUri, holder.thumbnailButton, thumbnailSize);
            } else {
                // no album cover image
                holder.thumbnailButton.setImageResource(placeholderResId);
            }
            // Recycled views keep their old background, so both branches set it.
            if (album.getName() != null && album.getName().equals(MediaStoreAlbums.selectDefaultAlbum())) {
                view.setBackgroundResource(R.drawable.album_shape_pressed);
                reportLastAlbumView(view);
            } else {
                view.setBackgroundResource(R.drawable.album_shape);
            }
            if (RuntimeSettings.captureAlbumName != null
                    && RuntimeSettings.captureAlbumName.equals(album.getName())) {
                // ensure current capture album is shown in bold
                holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
                holder.currentAlbumButton.setBackgroundResource(R.color.GreenYellow);
            } else {
                // ensure no other album is shown in bold
                holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.NORMAL);
                holder.currentAlbumButton.setBackgroundResource(R.color.transparent);
            }
            // For example, name Camera with count 12 gives the label "Camera (12)".
            final String labelText = album.getName()+String.format(" (%d)", album.getCount());
            holder.titleView.setText(labelText);
        }
        return view;
    }

}
