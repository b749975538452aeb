/*
 * Puts the suggestion the user picked into the activity's annotation field and current text, then
 * closes the suggestion popup.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Click listener to handle selection in the suggestions dropdown dialog.
 *
 */
public class MediaViewSuggestionClickListener implements AdapterView.OnItemClickListener {

    final MediaViewActivity activity;

    /**
     * The public constructor ignores its second argument and delegates here.
     */
    private MediaViewSuggestionClickListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    public MediaViewSuggestionClickListener(MediaViewActivity mediaViewActivity,
            MediaViewSuggestionClickListener listener) {
        this(mediaViewActivity);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item's toString is taken as the suggestion text.
        String suggestion = parent.getItemAtPosition(position).toString();
        activity.annotationText.setText(suggestion);
        // Set along with the field so the activity's stored text matches what is shown.
        activity.currentText = suggestion;
        activity.suggestionPopup.dismiss();
    }
}
