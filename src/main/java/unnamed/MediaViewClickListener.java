package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Click listener to toggle display of the suggestions dialog on taps on the annotation text.
 * 
 */
public class MediaViewClickListener implements View.OnClickListener {

    final MediaViewActivity activity;

    public MediaViewClickListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Each tap flips the popup between open and closed. Unlike the arrow listener, it never
        // starts editing mode.
        activity.suggestionPopup.toggle();
    }    

}
