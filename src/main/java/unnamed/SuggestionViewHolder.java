package unnamed;

import android.widget.TextView;

/** This is used to optimize the ListView **/
class SuggestionViewHolder {
    /**
     * Filled once at inflation and reused while the row is recycled.
     */
    public TextView textView;
}
