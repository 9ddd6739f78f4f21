package accounts;

import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import app.galsarel.provider.AccountsContract;

import com.garrobex.bbsis.service.AccountChangedService;
import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * The sign-in side of the Twitter accounts: the Twitter kit's sessions (its access tokens), and
 * telling the hub that an account changed.
 */
public final class AccountLifecycle {

    /** Sets up the Twitter kit, whose session store the lookups read. */
    public static void initialize(Context context) {
        TwitterCore.initialize(context);
    }

    /** The kit's session for the screen name, or null when it has none. */
    public static TwitterSession findAccountForToken(Context context, String name) {
        initialize(context);
        for (TwitterSession session : TwitterCore.getInstance().getSessionManager().getSessionMap().values()) {
            if (session.getUserName().equals(name)) {
                return session;
            }
        }
        return null;
    }

    /** The accounts changed: the hub's social accounts are reconciled. */
    public static void notifyAccountChanged(Context context, AccountValue account) {
        AccountChangedService.processBroadcastIntent(context,
                new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
    }

    /** The account's row changed: its observers are told. */
    public static void notifyAccountUpdated(Context context, AccountValue account) {
        context.getContentResolver().notifyChange(
                ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account.id), null);
    }

    private AccountLifecycle() {
    }
}
