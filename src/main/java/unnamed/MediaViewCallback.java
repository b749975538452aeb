package unnamed;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Callback for the {@link AudioPlayer} used by {@link MediaViewActivity}.
 *
 */
public class MediaViewCallback implements PlaybackListener {

    final MediaViewActivity activity;
    
    public MediaViewCallback(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    @Override
    public void onPlayed(AudioPlayer player) {
        // Clears the busy flag when the player reports that the play attempt has ended.
        activity.busyFlag.set(false);
    }

}
