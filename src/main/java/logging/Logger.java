package logging;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class Logger {
    public static final String TAG = Logger2.TAG;

    private Logger() {}

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void log(String tag, String format, Object... args) { Logger2.log(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void warnException(String tag, Throwable tr, String format, Object... args) { Logger2.warnException(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void errorException(String tag, Throwable tr, String format, Object... args) { Logger2.errorException(tag, tr, format, args); }
}
