package unnamed;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * ViewHolder to hold UI elements of an {@link AlbumAdapter} item.
 * 
 */
class AlbumViewHolder {
    /**
     * These are looked up once per inflated item and reused on each later bind.
     */
    TextView titleView;
    ImageButton thumbnailButton;
    ImageButton currentAlbumButton;
}
