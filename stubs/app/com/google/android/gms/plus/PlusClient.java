/*
 * Stand-in: stands in for Google+ (Google Play services plus), which cannot be had here.
 * Only the members the app calls.
 */
package com.google.android.gms.plus;

public class PlusClient {

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public void connect() {
    }
}
