package accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.AccountsContract;

import com.garrobex.bbsis.sync.SyncScheduler;
import com.garrobex.message.service.AccountValue;

import logging.PimLog;

/**
 * The Twitter accounts of the hub: each one a PIM account (type com.twitter.android, named by the
 * user's screen name) with a system account of the same name for its sync.
 */
public final class AccountHelper {
    private static final String LOG_TAG = "BBSocial";
    private static final String PIM_ACCOUNT_TYPE = "com.twitter.android";
    private static final String ACCOUNT_TYPE = "com.twitter.android.auth.login";

    /**
     * Sets the account's status (2 once it is signed in) and asks for a sync of its system
     * account, when it has one.
     */
    public static void requestSync(Context context, long accountId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId),
                values, null, null);
        AccountValue accountValue = AccountValue.load(context, accountId);
        Account account = accountValue == null ? null : getAccountByPimAccount(context, accountValue);
        if (account == null) {
            PimLog.warning(LOG_TAG, "No system account to sync for account %d", accountId);
            return;
        }
        SyncScheduler.createAndTriggerSync(account);
    }

    /** The Twitter PIM account with this screen name, or null. */
    public static AccountValue findAccountByName(Context context, String name) {
        return AccountValue.findByNameAndType(context, name, PIM_ACCOUNT_TYPE);
    }

    /**
     * The system account of a PIM account. A PIM account may exist without one, and then this
     * returns null.
     */
    public static Account getAccountByPimAccount(Context context, AccountValue pimAccount) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(pimAccount.name)) {
                return account;
            }
        }
        return null;
    }

    private AccountHelper() {
    }
}
