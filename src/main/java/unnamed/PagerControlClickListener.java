package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Click listener to toggle the suggestions view on
 * clicks on the text view.
 */
public class PagerControlClickListener implements View.OnClickListener {

    final MediaViewPagerActivity activity;

    /**
     * Constructor.
     * 
     * @param mediaViewPagerActivity The parent media view pager activity.
     */
    public PagerControlClickListener(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Only toggles the popup. Unlike PagerClickListener, it does not start editing first.
        activity.suggestionPopup.toggle();
    }

}
