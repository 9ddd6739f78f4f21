package com.garrobex.gravatar;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.gravatar.syncadapter.SyncController;

import java.io.File;

/**
 * The Gravatar sync's state: where avatars are fetched from, whether the contacts were synced in
 * the current sync format, and the full sync that the settings screen asks for.
 */
public final class GravatarSync {

    private static final String PREFS = "gravatar_sync";
    private static final String KEY_SYNC_VERSION = "sync_version";
    private static final String KEY_SERVER_URL = "server_url";

    /** Raised when the way avatars are stored changes, so that the next start syncs again. */
    private static final int SYNC_VERSION = 1;

    /** Emails already looked up, with or without an avatar (a JSON array of strings). */
    public static final String SYNCED_EMAILS_FILE = "SyncedEmails.json";

    private static Context appContext;

    private GravatarSync() {
    }

    /** Keeps the application context that {@link #startFullSync()} works with. */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Forgets every email synced so far and asks for a sync of all contacts. */
    public static void startFullSync() {
        if (appContext == null) {
            return;
        }
        new File(appContext.getFilesDir(), SYNCED_EMAILS_FILE).delete();
        SyncController.requestSync(appContext);
    }

    public static boolean isSyncUpToDate(Context context) {
        return prefs(context).getInt(KEY_SYNC_VERSION, 0) == SYNC_VERSION;
    }

    public static void setSyncUpToDate(Context context) {
        prefs(context).edit().putInt(KEY_SYNC_VERSION, SYNC_VERSION).apply();
    }

    /** The avatar address that an email's hash is appended to; a setting may point it elsewhere. */
    public static String getServerUrl(Context context) {
        return prefs(context).getString(KEY_SERVER_URL, context.getString(R.string.gravatar_server_url));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
