package socialutil;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.galsarel.provider.AccountsContract;

import com.garrobex.infrastructure.R;
import com.garrobex.message.service.AccountValue;

import twitterapi.TwitterSession;

/**
 * The Twitter sessions the login stores, one per screen name, in the preferences file
 * "twitter_sessions": "<screen name>.token" (the access token) and "<screen name>.user_id". The
 * API server the tokens are used with is "api_url" in the same file, by default
 * R.string.twitter_api_url.
 */
public final class SessionManager {
    static final String PREFS_NAME = "twitter_sessions";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when no token is stored for the name.
     */
    public static TwitterSession getSession(Context context, String accountName) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(accountName + ".token", null);
        if (token == null) {
            return null;
        }
        return new TwitterSession(accountName, prefs.getString(accountName + ".user_id", null), token,
                prefs.getString("api_url", context.getString(R.string.twitter_api_url)));
    }

    /**
     * Drops the account's session and sets the account back to status 1 (not authorized), so a
     * later sync without a session does not ask again.
     */
    public static void clearSession(AccountValue account, Context context) {
        prefs(context).edit().remove(account.name + ".token").remove(account.name + ".user_id").apply();
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account.id),
                values, null, null);
    }

    private SessionManager() {
    }
}
