/*
 * Forwards a list item click to the activity as the row id, after logging the position and id at
 * debug level.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

public class NicknamesItemClickListener implements AdapterView.OnItemClickListener
{

    final NicknamesBaseViewActivity activity;

    public NicknamesItemClickListener( NicknamesBaseViewActivity activity)
    {
  this.activity = activity;
    } // NicknamesItemClickListener

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId)
    {

        String msg = String.format("Clicked at position %d with id %d", pos, rowId);
        Log.d("NicknamesBaseViewActivity", msg);
  // rowId is the adapter's item id, which for a cursor adapter is the row's _id column rather than
  // the list position; for example, position 2 may carry id 15.
  activity.onNicknameClicked(rowId);

    } // onItemClick

} // NicknamesItemClickListener
