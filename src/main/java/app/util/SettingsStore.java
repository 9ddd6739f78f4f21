/*
 * Reads, writes and removes int and long settings in one SharedPreferences file per appId and
 * dbId, logging each step. Every public method derives the file name from appId and dbId and is
 * synchronized on the class, so calls run one at a time. Each one catches any exception and logs
 * it instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppLogger;

import java.util.Locale;

public final class SettingsStore {
    private static final String logTag = AppLogger.TAG;

    /**
     * Example: appId "mail" and dbId 7 give "preference_mail_7", and a null appId gives
     * "preference_null_7". Locale.ENGLISH keeps %d in ASCII digits whatever the device locale, so
     * the same file is found after a locale change.
     */
    static String prefsFileName(final String appId, long dbId) {
        // One SharedPreferences file per appId and dbId.
        String spName = String.format(Locale.ENGLISH, "preference_%s_%d", appId, dbId);
        AppLogger.debug(logTag, "FILE %s", spName);

        return spName;
    }

    public static synchronized int readIntSetting(
            final Context context,
            final long dbId,
            final String key,
            final int defaultValue,
            final String appId) {

        // Starts as the default, so a failure or a null preferences object still returns
        // defaultValue.
        int v = defaultValue;

        try {
            final SharedPreferences preferences =
                    context.getSharedPreferences(prefsFileName(appId, dbId), Context.MODE_PRIVATE);

            if (preferences != null) {
                v = preferences.getInt(key, defaultValue);
            }

            AppLogger.verbose(logTag, "Read setting %s: %d", key, v);
        } catch (Exception e) {
            AppLogger.error(logTag, e, "Unable to read setting for key '%s'", key);
        }

        return v;
    }

    public static synchronized long readLongSetting(
            final Context context,
            final long dbId,
            final String key,
            final long defaultValue,
            final String appId) {

        long v = defaultValue;

        try {
            final SharedPreferences preferences =
                    context.getSharedPreferences(prefsFileName(appId, dbId), Context.MODE_PRIVATE);

            if (preferences != null) {
                v = preferences.getLong(key, defaultValue);
            }

            AppLogger.verbose(logTag, "Read setting %s: %d", key, v);
        } catch (Exception e) {
            // Same fallback as readIntSetting: a key stored as an int makes getLong throw, and the
            // default comes back.
            AppLogger.error(logTag, e, "Unable to read setting for key '%s'", key);
        }

        return v;
    }



    public static synchronized void removeSetting(
            final Context context,
            final long dbId,
            final String key,
            final String appId) {

        try {
            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsFileName(appId, dbId), Context.MODE_PRIVATE)
                            .edit();

            editor.remove(key);
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // read right after sees the change, but a process kill before the write can lose it.
            editor.apply();

            AppLogger.debug(logTag, "Deleted setting %s:", key);
        } catch (Exception e) {
            AppLogger.error(logTag, e, "Unable to delete setting for key '%s'", key);
        }
    }

    public static synchronized void saveIntSetting(
            final Context context,
            final long dbId,
            final String key,
            final int value,
            final String appId) {

        try {
            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsFileName(appId, dbId), Context.MODE_PRIVATE)
                            .edit();

            // This overwrites any earlier value under the key, even one of another type.
            editor.putInt(key, value);
            editor.apply();

            AppLogger.verbose(logTag, "Saved setting %s: %d", key, value);
        } catch (Exception e) {
            AppLogger.error(logTag, e, "Unable to save setting for key '%s'", key);
        }
    }


    public static synchronized void saveLongSetting(
            final Context context,
            final long dbId,
            final String key,
            final long value,
            final String appId) {

        try {
            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsFileName(appId, dbId), Context.MODE_PRIVATE)
                            .edit();

            editor.putLong(key, value);
            editor.apply();

            AppLogger.debug(logTag, "Saved setting %s: %d", key, value);
        } catch (Exception e) {
            AppLogger.error(logTag, e, "Unable to save setting for key '%s'", key);
        }
    }

}
