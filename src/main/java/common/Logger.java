package common;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2. AppLogger extends it.
 */
public class Logger {
    Logger() {}

    public static boolean isLoggable(String tag, int level) { return Logger2.isLoggable(tag, level); }

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void log(String tag, String format, Object... args) { Logger2.log(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void warning(String tag, String format, Object... args) { Logger2.warning(tag, format, args); }
    public static void warnWithException(String tag, Throwable tr, String format, Object... args) { Logger2.warnWithException(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { Logger2.error(tag, tr, format, args); }
    public static void errorWithException(String tag, Throwable tr, String format, Object... args) { Logger2.errorWithException(tag, tr, format, args); }
}
