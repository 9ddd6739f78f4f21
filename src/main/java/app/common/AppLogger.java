package app.common;

import android.content.ContentValues;

/**
 * Another name of the logger: each member hands on to Logger2.
 */
public final class AppLogger {
    public static final String TAG = Logger2.TAG;
    public static final String DEFAULT_TAG = Logger2.DEFAULT_TAG;

    private AppLogger() {}

    public static boolean isLoggable(String tag, int level) { return Logger2.isLoggable(tag, level); }

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void d(String tag, String format, Object... args) { Logger2.d(tag, format, args); }
    public static void debugWithCause(String tag, Throwable tr, String format, Object... args) { Logger2.debug(tag, tr, format, args); }
    public static void debugValues(String tag, ContentValues values, String format, Object... args) { Logger2.debugValues(tag, values, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void notice(String tag, String format, Object... args) { Logger2.notice(tag, format, args); }
    public static void logFormat(String tag, String format, Object... args) { Logger2.logFormat(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void warnWithCause(String tag, Throwable tr, String format, Object... args) { Logger2.warnWithCause(tag, tr, format, args); }
    public static void warnException(String tag, Throwable tr, String format, Object... args) { Logger2.warnException(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { Logger2.error(tag, tr, format, args); }
    public static void errorWithCause(String tag, Throwable tr, String format, Object... args) { Logger2.errorWithCause(tag, tr, format, args); }
    public static void exception(String tag, Throwable tr, String format, Object... args) { Logger2.exception(tag, tr, format, args); }
    public static void logException(String tag, Throwable tr, String format, Object... args) { Logger2.logException(tag, tr, format, args); }

    /** Logs a query's selection and its arguments. */
    public static void logSelection(String tag, String selection, String[] selectionArgs, String format, Object... args) {
        Logger2.debugSelection(tag, selection, selectionArgs, format, args);
    }

    public static String callerName() { return Logger2.callerName(); }
    public static String currentMethod() { return Logger2.currentMethod(); }
    public static String methodName() { return Logger2.methodName(); }
}
