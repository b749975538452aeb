package unnamed;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Callback for the {@link AudioPlayer} used by {@link MediaViewPagerActivity}.
 *
 */
public class PagerCallback implements PlaybackListener {

    final MediaViewPagerActivity activity;
    
    /**
     * Constructor.
     * @param mediaViewPagerActivity The parent media view pager activity.
     */
    public PagerCallback(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    @Override
    public void onPlayed(AudioPlayer player) {
        // Clears the busy flag when the play attempt ends, as MediaViewCallback does for the
        // single-view activity.
        activity.busyFlag.set(false);
    }

}
