/*
 * Checks deep-link routing in three steps. The package manager must resolve a VIEW_DEEP_LINK
 * intent that carries the store URL to ParseDeepLinkActivity. Created with that intent, the
 * activity must start MediaViewActivity and finish. Created with a link holding any other id, it
 * must start nothing and still finish.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J35: a Google+ deep link equal to the store URL opens the viewer; any other opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDeepLinkTest {

    /**
     * The id is URL-encoded into the deep_link_id query parameter, so the store URL's own ? and =
     * stay inside one parameter value rather than splitting the query. The BROWSABLE category is
     * added so the link matches the same intent filter a browser-launched link would.
     */
    private static Intent deepLink(String id) {
        return new Intent("com.google.android.apps.plus.VIEW_DEEP_LINK", Uri.parse(
                "vnd.google.deeplink://link/?deep_link_id=" + Uri.encode(id) + "&gplus_source=stream"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void storeLinkOpensTheViewerAndOthersNothing() {
        Intent store = deepLink("https://play.google.com/store/apps/details?id=com.lorsalix.retinet.smile");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(store, 0);
        assertEquals(ParseDeepLinkActivity.class.getName(), target.activityInfo.name);

        // Only create() is run, so the routing under test must happen in onCreate.
        ParseDeepLinkActivity routed = Robolectric.buildActivity(ParseDeepLinkActivity.class, store).create().get();
        assertEquals(MediaViewActivity.class.getName(),
                shadowOf(routed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(routed.isFinishing());

        ParseDeepLinkActivity other = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                deepLink("https://example.com/other")).create().get();
        // getNextStartedActivity returns null when nothing was started, which shows the non-store
        // link is dropped rather than routed to some other screen.
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }
}
