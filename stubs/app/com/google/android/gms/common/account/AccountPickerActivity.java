/*
 * Stand-in: stands in for the account chooser of Google Play services, which cannot be had here.
 * Lists the device's AccountManager accounts of the allowed types (com.google by default); a tap
 * answers RESULT_OK with AccountManager.KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE, Back RESULT_CANCELED.
 */
package com.google.android.gms.common.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AccountPickerActivity extends Activity {

    private final List<Account> accounts = new ArrayList<Account>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");
        if (types == null) {
            types = new String[] {"com.google"};
        }
        List<String> names = new ArrayList<String>();
        for (String type : types) {
            for (Account account : AccountManager.get(this).getAccountsByType(type)) {
                accounts.add(account);
                names.add(account.name);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts.get(position).name);
                result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts.get(position).type);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(list);
        setResult(RESULT_CANCELED);
    }
}
