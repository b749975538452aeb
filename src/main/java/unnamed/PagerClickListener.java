package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Click listener to start editing the annotation text and toggle the suggestions view on taps on
 * the text view.
 */
public class PagerClickListener implements View.OnClickListener {

    final MediaViewPagerActivity activity;

    /**
     * @param mediaViewPagerActivity The parent media view pager activity.
     */
    public PagerClickListener(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Editing starts before the toggle, so edit mode is entered whether the popup opens or
        // closes.
        activity.startEditing();
        activity.suggestionPopup.toggle();
    }

}
