/*
 * Binds a list of strings to suggestion_item rows for both the closed view and its dropdown,
 * reusing recycled rows through a SuggestionViewHolder kept in each row's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsalix.retinet.smile.R;

import java.util.List;

/**
 * Adapter for the suggestion list items.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {
    private List<String>items;
    private LayoutInflater inflater;

    public SuggestionAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return bindView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }

    /**
     * Both entry points share this binding; a new row gets its holder when inflated, so a recycled
     * convertView must come from this adapter for its tag to be a SuggestionViewHolder.
     */
    private View bindView(int position, View convertView, ViewGroup parent, boolean dropdown) {
        View view;

        if (convertView == null) {
            // attachToRoot false lets the parent's layout params apply while the list itself adds
            // the row.
            view = inflater.inflate(R.layout.suggestion_item, parent, false);

            SuggestionViewHolder holder = new SuggestionViewHolder();
            holder.textView = (TextView)view.findViewById(R.id.suggestion_item_textview);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        SuggestionViewHolder holder = (SuggestionViewHolder)view.getTag();

        // position must lie within items, or get throws IndexOutOfBoundsException.
        String item = items.get(position);

        holder.textView.setText(item);

        return view;
    }
}
