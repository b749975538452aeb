/*
 * Reads the deep-link id from the launching intent with PlusShare, starts MediaViewActivity when
 * that id equals one fixed string, and then closes itself whether or not it matched.
 */
package com.lorsalix.retinet.smile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.plus.PlusShare;

/**
 * Parse deep links to route a matching one to the MediaViewActivity
 */
public class ParseDeepLinkActivity extends Activity {

    private Intent buildViewIntent(String deepLink) {
        Intent toView = new Intent();
        String yourApp = "https://play.google.com/store/apps/details?id=com.lorsalix.retinet.smile";
        // Calling equals on the constant handles a null deep link, which, like any other
        // non-matching value, yields null.
        if (yourApp.equals(deepLink)) {
            toView.setClass(getApplicationContext(), MediaViewActivity.class);
        } else {
            toView = null;
        }
        return toView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        String deepLink = PlusShare.getDeepLinkId(launchIntent);
        Intent toView = buildViewIntent(deepLink);
        if (toView != null) {
            startActivity(toView);
        }
        finish();
    }
}
