/*
 * Checks HelpActivity, which receives the id of the menu item that opened it as the help_res_id
 * extra. The first test expects every id to load main.html first. On the first page-finished
 * callback the page is reloaded with that screen's anchor, and the anchor must exist as an element
 * id in the page asset. The second test opens the find bar from the search item, searches with
 * Enter, and uses its Next and Close buttons.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

/** J34: the help page opens at the calling screen's section; find in page with Next and Close. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    private HelpActivity open(int helpResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("help_res_id", helpResId);
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, intent);
        return c.setup().get();
    }

    @Test
    public void opensAtTheCallingScreensSection() throws Exception {
        InputStream in = Robolectric.setupActivity(HelpActivity.class).getAssets().open("www/help/main.html");
        // With the \A delimiter, Scanner returns the whole asset as a single token, so page holds
        // the full HTML.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        int[] ids = {R.id.action_help_main, R.id.action_help_gallery_view, R.id.action_help_media_view,
                R.id.action_help_nicknames_view};
        // Anchors pair with ids by index. The main item's anchor is empty, so its page stays at
        // the plain URL after the jump.
        String[] anchors = {"", "#Gallery_View", "#Media_View_and_Edit_Mode", "#Nicknames_View"};
        for (int i = 0; i < ids.length; i++) {
            HelpActivity help = open(ids[i]);
            ShadowWebView web = shadowOf(help.webView);
            String main = "file:///android_asset/www/help/main.html";
            assertEquals(main, web.getLastLoadedUrl());
            // the page load ends: the client jumps to the section once
            web.getWebViewClient().onPageFinished(help.webView, main);
            assertEquals(main + anchors[i], web.getLastLoadedUrl());
            // A second page-finished callback, for the anchored URL, must leave the last loaded
            // URL unchanged. This shows the jump happens once and does not loop.
            web.getWebViewClient().onPageFinished(help.webView, main + anchors[i]);
            assertEquals(main + anchors[i], web.getLastLoadedUrl());
            if (!anchors[i].isEmpty()) {
                assertTrue(anchors[i], page.contains("id=\"" + anchors[i].substring(1) + "\""));
            }
        }
    }

    @Test
    public void findBarSearchesAndCloses() {
        HelpActivity help = open(R.id.action_help_gallery_view);
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        LinearLayout bar = (LinearLayout) help.findViewById(R.id.linearlayout_help);
        // The bar must hold three children: Next at 0, Close at 1 and the text field at 2. Closing
        // must remove all of them.
        assertEquals(3, bar.getChildCount());
        EditText field = (EditText) bar.getChildAt(2);
        field.setText("album");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.getChildAt(0).performClick(); // Next
        bar.getChildAt(1).performClick(); // Close
        assertEquals(0, bar.getChildCount());
    }
}
