package common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

/**
 * Another name of the logger: the members of {@link Logger} and more, each handing on to app.common.Logger2.
 */
public final class AppLogger extends Logger {
    public static final String TAG = Logger2.TAG;

    private AppLogger() {}

    public static void init(Context context) { Logger2.init(context); }

    public static void warn(String tag, Throwable tr, String format, Object... args) { Logger2.warn(tag, tr, format, args); }
    public static void warnWithThrowable(String tag, Throwable tr, String format, Object... args) { Logger2.warnThrowable(tag, tr, format, args); }
    public static void errorWithThrowable(String tag, Throwable tr, String format, Object... args) { Logger2.errorWithThrowable(tag, tr, format, args); }
    public static void exception(String tag, Throwable tr, String format, Object... args) { Logger2.exception(tag, tr, format, args); }
    public static void logException(String tag, Throwable tr, String format, Object... args) { Logger2.logException(tag, tr, format, args); }
    public static void logValues(String tag, ContentValues values, String format, Object... args) { Logger2.debugValues(tag, values, format, args); }

    public static void logSelection(String tag, String selection, String[] selectionArgs, String format, Object... args) {
        Logger2.debugSelection(tag, selection, selectionArgs, format, args);
    }

    /** Logs the message, then the intent. */
    public static void logIntent(String tag, Intent intent, String format, Object... args) {
        Logger2.debug(tag, format, args);
        Logger2.debug(tag, "intent: %s", intent);
    }

    public static String sanitize(String value) { return Logger2.sanitize(value); }
    public static String sanitizeName(String tag, String name) { return Logger2.redact(tag, name); }
    public static String sanitizeAddress(String tag, String address) { return Logger2.redact(tag, address); }

    public static String currentMethod() { return Logger2.currentMethod(); }
    public static String currentTag() { return Logger2.currentMethod(); }
}
