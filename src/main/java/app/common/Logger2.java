package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Static logging facade over android.util.Log. Every message is a format string with its
 * arguments (String.format) and is only formatted when Log.isLoggable(tag, level) holds. A
 * Throwable given as the last format argument is logged as the cause. The other logger names
 * (common.AppLogger, app.common.AppLogger, common.Logger ...) delegate to this class.
 */
public final class Logger2 {
    public static final String TAG = "BBCI";
    public static final String DEFAULT_TAG = TAG;
    public static final String tag = TAG;

    /** The logger classes whose frames are skipped when the caller's method is looked up. */
    private static final String[] LOGGER_CLASSES = {
            Logger2.class.getName(), "app.common.AppLogger", "common.AppLogger", "util.PimLog",
            "com.garrobex.common.log.Logger"
    };

    /** Set by init: a debuggable build logs personal values (account names, URIs) unmasked. */
    private static volatile boolean debuggable;

    private Logger2() {}

    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void initialize(Context context) {
        init(context);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    // verbose
    public static void verbose(String tag, String format, Object... args) { println(Log.VERBOSE, tag, null, format, args); }
    public static void v(String tag, String format, Object... args) { println(Log.VERBOSE, tag, null, format, args); }
    public static void trace(String tag, String format, Object... args) { println(Log.VERBOSE, tag, null, format, args); }
    public static void verboseWithCause(String tag, Throwable tr, String format, Object... args) { println(Log.VERBOSE, tag, tr, format, args); }
    public static void verbose(String tag, ContentValues values, String format, Object... args) { values(Log.VERBOSE, tag, values, format, args); }

    // debug
    public static void debug(String tag, String format, Object... args) { println(Log.DEBUG, tag, null, format, args); }
    public static void debug(String tag, Throwable tr, String format, Object... args) { println(Log.DEBUG, tag, tr, format, args); }
    public static void d(String tag, String format, Object... args) { println(Log.DEBUG, tag, null, format, args); }
    public static void logDebug(String tag, String format, Object... args) { println(Log.DEBUG, tag, null, format, args); }
    public static void debugFormat(String tag, String format, Object... args) { println(Log.DEBUG, tag, null, format, args); }
    public static void debugValues(String tag, ContentValues values, String format, Object... args) { values(Log.DEBUG, tag, values, format, args); }
    public static void dump(String tag, ContentValues values, String format, Object... args) { values(Log.DEBUG, tag, values, format, args); }
    public static void dumpValues(String tag, ContentValues values, String format, Object... args) { values(Log.DEBUG, tag, values, format, args); }

    public static void debugSelection(String tag, String selection, String[] selectionArgs, String format, Object... args) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            write(Log.DEBUG, tag, null, format(format, args) + " selection=" + selection
                    + " args=" + Arrays.toString(selectionArgs));
        }
    }

    // info
    public static void info(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void info(String tag, Throwable tr, String format, Object... args) { println(Log.INFO, tag, tr, format, args); }
    public static void i(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void i(String tag, Throwable tr, String format, Object... args) { println(Log.INFO, tag, tr, format, args); }
    public static void log(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void logInfo(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void logFormat(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void logFormatted(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void logMessage(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void notice(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void logNotice(String tag, String format, Object... args) { println(Log.INFO, tag, null, format, args); }
    public static void infoWithCause(String tag, Throwable tr, String format, Object... args) { println(Log.INFO, tag, tr, format, args); }
    public static void infoWithException(String tag, Throwable tr, String format, Object... args) { println(Log.INFO, tag, tr, format, args); }
    public static void infoWithValues(String tag, ContentValues values, String format, Object... args) { values(Log.INFO, tag, values, format, args); }

    // warn
    public static void warn(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void warn(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void w(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void w(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warning(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void logWarning(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void logWarning(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warnFormat(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void warningFormat(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void logWarn(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void logWarnValue(String tag, String format, Object... args) { println(Log.WARN, tag, null, format, args); }
    public static void warnWithCause(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warnWithException(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warnThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warnException(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warningException(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warningWithException(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void warningWithThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }
    public static void logWarnWithThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.WARN, tag, tr, format, args); }

    /** Logged whatever the tag's level is set to. */
    public static void warnAlways(String tag, String format, Object... args) {
        write(Log.WARN, tag, null, format(format, args));
    }

    /** The arguments are personal values: all but nulls, numbers, characters and booleans are masked as redact masks them. */
    public static void warnPrivate(String tag, String format, Object... args) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Object[] masked = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                masked[i] = arg == null || arg instanceof Number || arg instanceof Character || arg instanceof Boolean
                        ? arg : redact(tag, String.valueOf(arg));
            }
            write(Log.WARN, tag, null, format(format, masked));
        }
    }

    // error
    public static void error(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void e(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void e(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void logError(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void logError(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void failure(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void logFailure(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void errorFormat(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void errorFormat(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorFormatted(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void report(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void errorWithCause(String tag, String format, Object... args) { println(Log.ERROR, tag, null, format, args); }
    public static void errorWithCause(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorWithException(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorWithThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorException(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void exception(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void logException(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void logWithThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void logThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void logErrorWithThrowable(String tag, Throwable tr, String format, Object... args) { println(Log.ERROR, tag, tr, format, args); }
    public static void errorWithValues(String tag, ContentValues values, String format, Object... args) { values(Log.ERROR, tag, values, format, args); }

    public static void critical(String tag, String format, Object... args) { println(Log.ASSERT, tag, null, format, args); }
    public static void critical(String tag, Throwable tr, String format, Object... args) { println(Log.ASSERT, tag, tr, format, args); }

    /** Hex dump of the bytes at the given priority. */
    public static void logBytes(String tag, int priority, byte[] bytes) {
        if (bytes == null || !Log.isLoggable(tag, priority)) {
            return;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(i % 16 == 0 ? (i == 0 ? "" : "\n") : " ").append(String.format("%02x", bytes[i] & 0xff));
        }
        write(priority, tag, null, bytes.length + " bytes:\n" + hex);
    }

    // personal values: shown as they are only for a debuggable build or a tag at VERBOSE level
    public static String redact(String tag, String value) {
        if (value == null) {
            return "null";
        }
        if (debuggable || Log.isLoggable(tag, Log.VERBOSE)) {
            return value;
        }
        return String.format("<%08x>", value.hashCode());
    }

    public static String redact(String value) { return redact(TAG, value); }
    public static String mask(String value) { return redact(TAG, value); }
    public static String maskPii(String value) { return redact(TAG, value); }
    public static String maskValue(String value) { return redact(TAG, value); }
    public static String hidePii(String value) { return redact(TAG, value); }
    public static String sanitize(String value) { return redact(TAG, value); }
    public static String toSafeString(String value) { return redact(TAG, value); }
    public static String sanitize(String tag, String value) { return redact(tag, value); }
    public static String safeString(String tag, String value) { return redact(tag, value); }
    public static String scrub(String tag, String value) { return redact(tag, value); }
    public static String pii(String tag, String value) { return redact(tag, value); }
    public static String hashId(String tag, String value) { return redact(tag, value); }
    public static String formatAccountName(String tag, String value) { return redact(tag, value); }

    /** The uri with its query and fragment masked. */
    public static String formatUri(String tag, Uri uri) {
        if (uri == null) {
            return "null";
        }
        if (uri.isOpaque()) {
            return uri.getScheme() + ":" + redact(tag, uri.getSchemeSpecificPart());
        }
        String text = uri.buildUpon().clearQuery().fragment(null).build().toString();
        String hidden = uri.getEncodedQuery() == null ? "" : "?" + redact(tag, uri.getEncodedQuery());
        if (uri.getEncodedFragment() != null) {
            hidden += "#" + redact(tag, uri.getEncodedFragment());
        }
        return text + hidden;
    }

    public static String uriToString(String tag, Uri uri) { return formatUri(tag, uri); }

    // the method that is running where one of these is called
    public static String callerName() {
        StackTraceElement frame = callerFrame();
        return frame == null ? "unknown" : frame.getMethodName();
    }

    public static String callerLocation() {
        StackTraceElement frame = callerFrame();
        return frame == null ? "unknown" : frame.toString();
    }

    public static String currentMethod() { return callerName(); }
    public static String currentMethodName() { return callerName(); }
    public static String getCallerName() { return callerName(); }
    public static String getCallingMethod() { return callerName(); }
    public static String getMethodName() { return callerName(); }
    public static String methodName() { return callerName(); }

    private static StackTraceElement callerFrame() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!Arrays.asList(LOGGER_CLASSES).contains(frame.getClassName())) {
                return frame;
            }
        }
        return null;
    }

    private static void println(int priority, String tag, Throwable tr, String format, Object[] args) {
        if (!Log.isLoggable(tag, priority)) {
            return;
        }
        if (tr == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            tr = (Throwable) args[args.length - 1];
        }
        write(priority, tag, tr, format(format, args));
    }

    private static void values(int priority, String tag, ContentValues values, String format, Object[] args) {
        if (Log.isLoggable(tag, priority)) {
            write(priority, tag, null, format(format, args) + " values=" + values);
        }
    }

    private static void write(int priority, String tag, Throwable tr, String message) {
        Log.println(priority, tag, tr == null ? message : message + '\n' + Log.getStackTraceString(tr));
        com.garrobex.common.utils.PIMLogger.getInstance().log(priority, tag, message);
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException | NullPointerException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
