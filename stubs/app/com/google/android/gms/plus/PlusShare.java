/*
 * Stand-in: stands in for Google+ (Google Play services plus), which cannot be had here.
 * Only the members the app calls.
 */
package com.google.android.gms.plus;

import android.content.Intent;

public final class PlusShare {

    private PlusShare() {
    }

    /** The deep-link id of an intent whose data carries a deep_link_id parameter, else null. */
    public static String getDeepLinkId(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        return intent.getData().getQueryParameter("deep_link_id");
    }
}
