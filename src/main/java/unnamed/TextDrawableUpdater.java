/*
 * Sets a HintingTextView's text and, for a non-negative resource id, puts that drawable at the end
 * (right) slot with its intrinsic bounds.
 */
package unnamed;

import com.lorsalix.retinet.ui.widget.HintingTextView;

public class TextDrawableUpdater implements Runnable {
    final HintingTextView view;
    private final CharSequence text;
    private final int drawableRes;

    public TextDrawableUpdater(HintingTextView hintingTextView, CharSequence text, int drawableRes) {
        this.view = hintingTextView;
        this.text = text;
        this.drawableRes = drawableRes;
    }

    @Override
    public void run() {
        view.setText(text);
        // A negative drawableRes leaves the current compound drawables as they are; otherwise the
        // zeros clear the left, top and bottom slots.
        if(drawableRes >=0)
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }
}
