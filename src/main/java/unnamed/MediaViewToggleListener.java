package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Click listener to toggle display of the suggestions dialog on taps on the arrow indicator icon.
 * 
 */
public class MediaViewToggleListener implements View.OnClickListener {

    final MediaViewActivity activity;

    public MediaViewToggleListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // start editing mode when the indicator arrow is clicked outside selection mode
        if (!activity.selectionMode) {
            MediaViewActivity.startEditing(activity);
        }
        // The toggle runs in both modes, so in selection mode the arrow only opens or closes the
        // popup.
        activity.suggestionPopup.toggle();
    }    

}
