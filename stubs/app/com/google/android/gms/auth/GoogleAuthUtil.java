/*
 * Stand-in: stands in for Google Play services, which cannot be had here (no Play services app,
 * no artifact served). Only the members the app or google-api-client-android call.
 *
 * Tokens: issued for a Google (com.google) account of the device's AccountManager once the user has
 * granted the scope on the consent screen (ConsentActivity); until then getToken throws
 * UserRecoverableAuthException whose intent opens that screen. A token has the form
 * standin.<base64url account>.<nonce>, which the Drive replacement server (stubs/host) accepts.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Live token per account and scope, until invalidated. */
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /** An OAuth token for this Google account and scope ("oauth2:<scope urls>"). */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            onDevice |= account.name.equals(accountName);
        }
        if (!onDevice) {
            throw new GoogleAuthException("BadUsername");
        }
        if (!ConsentActivity.isGranted(context, accountName, scope)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    ConsentActivity.newIntent(context, accountName, scope));
        }
        synchronized (tokens) {
            String key = accountName + "|" + scope;
            String token = tokens.get(key);
            if (token == null) {
                token = "standin." + Base64.encodeToString(accountName.getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "."
                        + UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
            }
            return token;
        }
    }

    /** Forgets the token: the next getToken issues a new one. */
    public static void invalidateToken(Context context, String token) {
        synchronized (tokens) {
            tokens.values().remove(token);
        }
    }
}
