package socialutil;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.AccountsContract;

import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import accounts.AccountLifecycle;

/**
 * Ends a Twitter account's sign-in.
 */
public final class SessionManager {

    /**
     * Drops the account's session from the Twitter kit's store and sets the account back to
     * status 1 (not authorized), so a later sync without a session does not ask again.
     */
    public static void clearSession(AccountValue account, Context context) {
        TwitterSession session = AccountLifecycle.findAccountForToken(context, account.name);
        if (session != null) {
            TwitterCore.getInstance().getSessionManager().clearSession(session.getUserId());
        }
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account.id),
                values, null, null);
    }

    private SessionManager() {
    }
}
