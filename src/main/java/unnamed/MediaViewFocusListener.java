package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Focus listener for the annotation text EditText to put the Activity in editing mode as soon as
 * the text view gains the focus.
 * 
 */
public class MediaViewFocusListener implements View.OnFocusChangeListener {

    final MediaViewActivity activity;

    public MediaViewFocusListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // start editing mode when the text gains the focus
        if (hasFocus) {
            // Only gaining focus starts editing, and it does so each time focus returns. Losing
            // focus leaves the mode unchanged.
            MediaViewActivity.startEditing(activity);
        }
    }

}
