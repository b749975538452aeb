/*
 * Click handler that clears the help activity's help layout by removing all of its child views.
 */
package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.HelpActivity;

public class HelpClearListener implements View.OnClickListener {

    final HelpActivity helpActivity;

    public HelpClearListener(HelpActivity helpActivity) {
        this.helpActivity = helpActivity;
    }

    @Override
    public void onClick(View v) {
        this.helpActivity.helpLayout.removeAllViews();
    }

}
