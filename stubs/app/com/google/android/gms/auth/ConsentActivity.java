/*
 * Stand-in: stands in for the consent screen of Google Play services ("<app> would like to ...
 * Allow / Deny"), which cannot be had here. Opened by the intent of the UserRecoverableAuthException
 * that GoogleAuthUtil.getToken throws for a scope not yet granted; Allow records the grant (the
 * stand-in's own preferences file) and answers RESULT_OK, Deny or Back answer RESULT_CANCELED.
 */
package com.google.android.gms.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConsentActivity extends Activity {

    static final String EXTRA_ACCOUNT = "authAccount";
    static final String EXTRA_SCOPE = "service";
    private static final String GRANTS = "com.google.android.gms.auth.standin.grants";

    static Intent newIntent(Context context, String accountName, String scope) {
        return new Intent(context, ConsentActivity.class)
                .putExtra(EXTRA_ACCOUNT, accountName)
                .putExtra(EXTRA_SCOPE, scope);
    }

    static boolean isGranted(Context context, String accountName, String scope) {
        return context.getSharedPreferences(GRANTS, Context.MODE_PRIVATE)
                .getBoolean(grantKey(accountName, scope), false);
    }

    /** account|scopes, the scopes sorted ("oauth2:a b" and "oauth2: b a" are one grant). */
    private static String grantKey(String accountName, String scope) {
        String[] scopes = scope.replaceFirst("^oauth2:", "").trim().split("\\s+");
        java.util.Arrays.sort(scopes);
        return accountName + "|" + java.util.Arrays.toString(scopes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        final String scope = getIntent().getStringExtra(EXTRA_SCOPE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " would like to use your account "
                + account + " for: " + scope);
        layout.addView(text);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences(GRANTS, Context.MODE_PRIVATE).edit()
                        .putBoolean(grantKey(account, scope), true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(allow);
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(deny);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }
}
