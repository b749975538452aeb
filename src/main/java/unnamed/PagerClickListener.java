package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

/**
 * Click listener to trigger the refresh of annotation text suggestions and toggle the suggestions
 * view on taps on the text view.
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
        // The invalidate thread starts before the toggle, so a refresh begins whether the popup
        // opens or closes.
        activity.startInvalidateThread();
        activity.suggestionPopup.toggle();
    }

}
