/*
 * Stand-in: stands in for Google Play services, which cannot be had here (no Play services app,
 * no artifact served). Only the members the app or google-api-client-android call.
 * The picker intent opens the stand-in chooser (account.AccountPickerActivity), which lists the
 * device's AccountManager accounts of the allowed types.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    private AccountPicker() {
    }

    /** The account chooser; its result carries AccountManager.KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE. */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // The stand-in chooser reads the account types alone.
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .putExtra("allowableAccountTypes", allowableAccountTypes);
    }
}
