package unnamed;

import android.widget.TextView;

/** This is used to optimize the ListView **/
class ViewHolder2 {
    /**
     * Filled once at inflation and reused while the row is recycled.
     */
    public TextView textView;
}
