/*
 * Stand-in: stands in for Google Play services, which cannot be had here (no Play services app,
 * no artifact served). Only the members the app or google-api-client-android call.
 */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onDisconnected();
    }

    interface OnConnectionFailedListener {
    }
}
