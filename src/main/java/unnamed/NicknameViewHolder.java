/*
 * Caches a nickname row's views so getView avoids repeated findViewById lookups.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.TextView;

//ViewHolder
class NicknameViewHolder {

  TextView nameView;
  TextView categoryView;
  CheckBox checkBox;

}// NicknameViewHolder
