package socialutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Twitter sync times of each account, in milliseconds, in the preferences file "twitter_sync".
 * A time never recorded reads as null.
 */
public final class SyncPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("twitter_sync", Context.MODE_PRIVATE);
    }

    private static Long get(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(key) ? Long.valueOf(prefs.getLong(key, 0)) : null;
    }

    public static Long getLastSyncTime(Context context, long accountId) {
        return get(context, "last_sync." + accountId);
    }

    public static void setLastSyncTime(Context context, long accountId, long time) {
        prefs(context).edit().putLong("last_sync." + accountId, time).apply();
    }

    public static Long getLastFullSyncTime(Context context, long accountId) {
        return get(context, "last_full_sync." + accountId);
    }

    public static void setLastFullSyncTime(Context context, long accountId, long time) {
        prefs(context).edit().putLong("last_full_sync." + accountId, time).apply();
    }

    /**
     * An incremental sync takes items from the start of the last full sync on; that full sync
     * fetched everything older.
     */
    public static Long getSyncCutoffTime(Context context, long accountId) {
        return getLastFullSyncTime(context, accountId);
    }

    private SyncPrefs() {
    }
}
