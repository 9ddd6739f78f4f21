package logging;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class AppLogger {
    private AppLogger() {}

    public static boolean isLoggable(String tag, int level) { return Logger2.isLoggable(tag, level); }

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void debugWithException(String tag, Throwable tr, String format, Object... args) { Logger2.debug(tag, tr, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void warnException(String tag, Throwable tr, String format, Object... args) { Logger2.warnException(tag, tr, format, args); }
    public static void warnWithException(String tag, Throwable tr, String format, Object... args) { Logger2.warnWithException(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { Logger2.error(tag, tr, format, args); }
    public static void errorWithException(String tag, Throwable tr, String format, Object... args) { Logger2.errorWithException(tag, tr, format, args); }
    public static void exception(String tag, Throwable tr, String format, Object... args) { Logger2.exception(tag, tr, format, args); }
}
