/*
 * Runnable that calls authenticateAccount on the held AccountsActivity, on whatever thread runs
 * it.
 */
package unnamed;

import com.lorsalix.retinet.smile.AccountsActivity;

public class AccountsRefreshTask implements Runnable {
    final AccountsActivity activity;

    public AccountsRefreshTask(AccountsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.authenticateAccount();
    }
}
