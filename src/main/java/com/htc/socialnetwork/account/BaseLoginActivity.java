/*
 * Turns on syncing for a freshly logged-in account, so that every given authority syncs on change
 * and on a fixed period.
 */
package com.htc.socialnetwork.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the services' login screens.
 */
public abstract class BaseLoginActivity extends Activity {

    /**
     * Makes the logged in account syncable and synced automatically on each authority, with a
     * periodic sync every syncIntervalMs.
     */
    public static void doAfterLoginAccount(Context context, Account account, String[] authorities, long syncIntervalMs) {
        for (String authority : authorities) {
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            // addPeriodicSync takes its period in seconds, so the milliseconds are divided by 1000
            // with integer division; for example, 3600000 ms becomes 3600 s, and anything under
            // 1000 ms becomes 0.
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), syncIntervalMs / 1000);
        }
    }
}
