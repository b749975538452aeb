/*
 * Binds nickname rows from a cursor to list rows showing a name, a category and a checkbox. The
 * checked-row state lives in the hosting NicknamesBaseViewActivity. getView reuses row views
 * through NicknameViewHolder and reads the nickname, category and _id columns at the row's
 * position. It stores the id as the checkbox tag and attaches a NicknameCheckBoxListener, which
 * updates the same state on click. The context passed in must be that activity.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;
import com.lorsalix.retinet.smile.R;

import java.util.List;

public class NicknamesCursorAdapter extends SimpleCursorAdapter

{


    /**
     * Static, so all adapters share one inflater; each constructor replaces it with one taken from
     * its own context.
     */
    private static LayoutInflater inflater = null;

    private Context context;
    private Cursor cursor;

    public NicknamesCursorAdapter( Context context,
                        int layout,
                        Cursor c,
                        String[] from,
                        int[] to,
                        int flags)
    {

        super(context, layout, c, from, to, flags);

        this.cursor = c;

        this.context = context;
        NicknamesCursorAdapter.inflater =
                    ( LayoutInflater )this.context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } // NicknamesCursorAdapter

   /**
    * These three helpers cast the context, so an adapter built with any other Context fails with a
    * ClassCastException on first use.
    */
   final List<Long> getCheckedIds ()
   {
     return ((NicknamesBaseViewActivity) this.context).getCheckedIds ();
   }

    final boolean isSelectAllChecked()
    {
      return ((NicknamesBaseViewActivity) this.context).isSelectAllChecked ();
    }

    final void onItemUnchecked()
    {
      ((NicknamesBaseViewActivity) this.context).onItemUnchecked();

    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        NicknameViewHolder holder;
        // A null convertView means a new row: inflate it and keep its views in a holder stored as
        // the row tag. Recycled rows reuse that holder.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.nicknames_row, null);
            holder = new NicknameViewHolder ();
            holder.nameView = ( TextView )rowView
                        .findViewById(R.id.nicknames_name_view);
            holder.categoryView = ( TextView )rowView
                        .findViewById(R.id.nicknames_category_view);
            holder.checkBox = ( CheckBox )rowView
                        .findViewById(R.id.nickname_check_box_view);
            rowView.setTag(holder);
        }
        else
        {
          holder = (NicknameViewHolder) convertView.getTag();
        }

        // getItem returns the adapter's cursor moved to this position, so the column reads below
        // see this row; the field is replaced on each call.
        cursor = ( Cursor )getItem(position);
        int nameColumnIdx = this.cursor.getColumnIndex("nickname");
        String name = this.cursor.getString(nameColumnIdx);
        holder.nameView.setText(name);
        int categoryColumnIdx = this.cursor.getColumnIndex("category");
        String category = this.cursor.getString(categoryColumnIdx);
        holder.categoryView.setText(category);
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        // NicknameCheckBoxListener reads this tag to learn which row was clicked, so a recycled
        // row must be re-tagged on every bind.
        holder.checkBox.setTag(new Long(rowId));
        // //////////////////////////////////////////////////////////////////
        // MANAGE THE CHECK BOXES
        // //////////////////////////////////////////////////////////////////

        if (isSelectAllChecked())
        {
  
          // With select-all on, every drawn row shows as checked and its id is added only once.
          // Ids therefore build up as rows are drawn: after rows 3 and 8 have been shown, the list
          // holds both.
          holder.checkBox.setChecked(true);
          if (getCheckedIds ().contains(new Long(rowId))) {
        
          }
          else
          {
            getCheckedIds ().add(new Long(rowId));
          }
        }
        else if(getCheckedIds ().contains(new Long(rowId)))
        {
            holder.checkBox.setChecked(true);

            if (this.getCheckedIds().contains(new Long(rowId))) {
            
            }
            else
            {
              getCheckedIds ().add(new Long(rowId));
            }

        } 
        else
        {
          // A recycled checkbox may still show the previous row's state, so it is cleared
          // explicitly.
          holder.checkBox.setChecked(false);
          if (getCheckedIds ().contains(new Long(rowId)))
          {
            getCheckedIds ().remove(new Long(rowId));
          }
          
        }

     
        // A new listener is attached on each bind; it relies only on the tag, so it always serves
        // the row last bound here.
        holder.checkBox.setOnClickListener(new NicknameCheckBoxListener(this));

        return rowView;
    } // getView

} // NicknamesCursorAdapter
