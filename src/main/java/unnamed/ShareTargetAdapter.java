/*
 * List adapter for share targets that builds each row with the default ArrayAdapter view and puts
 * the target's icon to the left of its text.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsalix.retinet.share.SharePictureActivity;

public class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {
    final SharePictureActivity activity;

    /**
     * Read by position in getView, so it must line up with the objects list; a shorter array
     * throws for the later rows.
     */
    private final ShareTarget[] targets;

    public ShareTargetAdapter(SharePictureActivity activity, Context context, int resId, int textViewResourceId, ShareTarget[] objects, ShareTarget[] targets) {
        super(context, resId, textViewResourceId, objects);

        this.activity = activity;
        this.targets = targets;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView textView = (TextView)v.findViewById(android.R.id.text1);

        // Converts 32 dp to pixels with rounding; e.g. density 1.5 gives 48.5, truncated to 48.
        int iconSize = (int)(32 * activity.getResources().getDisplayMetrics().density + 0.5f);
        targets[position].icon.setBounds(0, 0, iconSize, iconSize);

        textView.setCompoundDrawables(targets[position].icon, null, null, null);
        textView.setCompoundDrawablePadding((int)(5 * activity.getResources().getDisplayMetrics().density + 0.5f));

        return v;
    }
}
