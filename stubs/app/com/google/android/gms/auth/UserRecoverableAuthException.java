/*
 * Stand-in: stands in for Google Play services, which cannot be had here (no Play services app,
 * no artifact served). Only the members the app or google-api-client-android call.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user resolve the problem (e.g. grant access). */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
