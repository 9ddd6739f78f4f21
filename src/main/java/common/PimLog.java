package common;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class PimLog {
    public static final String DEFAULT_TAG = Logger2.DEFAULT_TAG;

    private PimLog() {}

    public static void v(String tag, String format, Object... args) { Logger2.v(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void d(String tag, String format, Object... args) { Logger2.d(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void i(String tag, String format, Object... args) { Logger2.i(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void w(String tag, String format, Object... args) { Logger2.w(tag, format, args); }
    public static void w(String tag, Throwable tr, String format, Object... args) { Logger2.w(tag, tr, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { Logger2.error(tag, tr, format, args); }
    public static void e(String tag, String format, Object... args) { Logger2.e(tag, format, args); }
    public static void e(String tag, Throwable tr, String format, Object... args) { Logger2.e(tag, tr, format, args); }
    public static void critical(String tag, Throwable tr, String format, Object... args) { Logger2.critical(tag, tr, format, args); }
}
