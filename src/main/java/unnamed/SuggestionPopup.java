package unnamed;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;

/**
 * The suggestion list popup of the viewers: a ListPopupWindow that the suggestion button toggles.
 */
public class SuggestionPopup extends ListPopupWindow {

    public SuggestionPopup(Context context) {
        super(context);
    }

    public void toggle() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }
}
