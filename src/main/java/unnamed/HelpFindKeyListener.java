/*
 * Key listener on the help search field: on Enter it highlights every match of the field's text in
 * the help web view. findAll is deprecated, hence the suppression.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorsalix.retinet.smile.HelpActivity;

import java.lang.reflect.Method;

public class HelpFindKeyListener implements View.OnKeyListener {

    final HelpActivity helpActivity;

    public HelpFindKeyListener(HelpActivity helpActivity) {
        this.helpActivity = helpActivity;
    }

    @Override
    @SuppressWarnings({ "deprecation", "PMD.AvoidPrintStackTrace", "PMD.EmptyCatchBlock" })
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter searches, so the matching key-up does not search a second
        // time.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            this.helpActivity.webView.findAll(this.helpActivity.searchEditText.getText().toString());
            // mark the find dialog as shown through the hidden WebView method
            try {
                // The method is looked up by name among WebView's declared methods; if none
                // matches, the loop ends without effect and the search has still run.
                Method[] methods = WebView.class.getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equals("setFindIsUp")) {
                        m.setAccessible(true);
                        m.invoke(this.helpActivity.webView, true);
                        break;
                    }
                }
            } catch (Exception e) {
                // ignored when the method cannot be invoked
            }
            // Both branches return false, so the key event is never consumed and default handling
            // still sees it.
            return false;
        }
        return false;
    }

}
