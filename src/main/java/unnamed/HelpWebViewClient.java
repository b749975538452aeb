/*
 * Web view client for the help page that keeps every link inside the view and applies a stored
 * anchor after the first anchor-less page loads.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsalix.retinet.smile.HelpActivity;

public class HelpWebViewClient extends WebViewClient {

    final HelpActivity helpActivity;

    public HelpWebViewClient(HelpActivity helpActivity) {
        super();
        this.helpActivity = helpActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // After a page without a fragment finishes, the stored anchor is appended once and history
        // cleared so back does not return to the bare page; resetting the flag stops a repeat.
        if (!url.contains("#")) {
            if (this.helpActivity.hasAnchor == true) {
                this.helpActivity.webView.loadUrl(url + this.helpActivity.anchor);
                this.helpActivity.webView.clearHistory();
                this.helpActivity.hasAnchor = false;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads the link in this same view and returns true to tell the platform it was handled.
        view.loadUrl(url);
        return true;
    }

}
