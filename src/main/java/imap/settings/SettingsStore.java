/*
 * Reads and writes integer settings in a separate private SharedPreferences file per account,
 * named from the account id. Failures are logged and swallowed, so a failed read returns the
 * default and a failed write is lost without the caller knowing.
 */
package imap.settings;

import android.content.Context;
import android.content.SharedPreferences;

import common.AppLogger;

import java.util.Locale;

/**
 * Stores (and retrieves) per account settings to shared preferences.
 */
public final class SettingsStore {

    private static String prefsName(long accountId) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so account 7 always
        // maps to preference_imap_7.
        String result = String.format(Locale.ENGLISH, "preference_imap_%d", accountId);
        AppLogger.debug("ImapPop", "FILE %s", result);
        return result;
    }
    
    public static int getInt(Context context, long accountId, String key) {
        // -1 is returned both when the key is absent and when reading fails, so callers cannot
        // tell the two apart.
        return getIntWithDefault(context, accountId, key, -1);
    }

    public static synchronized int getIntWithDefault(Context context, long accountId, String key,
            int defaultVal) {
        int result = defaultVal;
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    prefsName(accountId),
                    Context.MODE_PRIVATE);
            
            if (sharedPrefs != null) {
                result = sharedPrefs.getInt(key, defaultVal);
            }
            AppLogger.verbose("ImapPop", "Read setting %s: %d", key, result);
        } catch (Exception e) {
            AppLogger.error("ImapPop", e, "Unable to read setting for key '%s'", key);
        }
        
        return result;
    }
    
    public static void putInt(Context context, long accountId, String key, int value) {
        putIntAsync(context, accountId, key, value);
    }

    public static synchronized void putIntAsync(Context context, long accountId, String key,
            int value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    prefsName(accountId),
                    Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value but this call does not wait for
            // the file.
            editor.apply();
            
            AppLogger.debug("ImapPop", "Saved setting %s: %d", key, value);
        } catch (Exception e) {
            AppLogger.error("ImapPop", e, "Unable to save setting for key '%s'", key);
        }
    }
}
