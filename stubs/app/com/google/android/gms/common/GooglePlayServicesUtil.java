/*
 * Stand-in: stands in for Google Play services, which cannot be had here (no Play services app,
 * no artifact served). Only the members the app or google-api-client-android call.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** 0 = ConnectionResult.SUCCESS: the stand-in is always available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Shows no dialog (there is nothing to resolve) and says so. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
