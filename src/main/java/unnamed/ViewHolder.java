/*
 * Caches the child views of a gallery row or cell; grid holders fill only the thumbnail and
 * checkbox, leaving the text fields null.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    boolean listMode;
    TextView annotationText;
    TextView moreSuggestionsText;
    TextView filenameText;
    TextView dateText;
    TextView timestampText;
    ImageView thumbnail;
    CheckBox checkBox;
}
