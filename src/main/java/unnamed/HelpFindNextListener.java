/*
 * Click handler that moves the help web view's highlight forward to the next match of the current
 * search.
 */
package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.HelpActivity;

public class HelpFindNextListener implements View.OnClickListener {

    final HelpActivity helpActivity;

    public HelpFindNextListener(HelpActivity helpActivity) {
        this.helpActivity = helpActivity;
    }

    @Override
    public void onClick(View v) {
        this.helpActivity.webView.findNext(true);
    }

}
