package com.garrobex.common.utils;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class Logger2 {
    public static final String TAG = app.common.Logger2.TAG;

    private Logger2() {}

    public static boolean isLoggable(String tag, int level) { return app.common.Logger2.isLoggable(tag, level); }

    public static void verbose(String tag, String format, Object... args) { app.common.Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { app.common.Logger2.debug(tag, format, args); }
    public static void d(String tag, String format, Object... args) { app.common.Logger2.d(tag, format, args); }
    public static void d(String tag, Throwable tr, String format, Object... args) { app.common.Logger2.debug(tag, tr, format, args); }
    public static void info(String tag, String format, Object... args) { app.common.Logger2.info(tag, format, args); }
    public static void log(String tag, String format, Object... args) { app.common.Logger2.log(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { app.common.Logger2.warn(tag, format, args); }
    public static void warn(String tag, Throwable tr, String format, Object... args) { app.common.Logger2.warn(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { app.common.Logger2.error(tag, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { app.common.Logger2.error(tag, tr, format, args); }
    public static void e(String tag, String format, Object... args) { app.common.Logger2.e(tag, format, args); }
    public static void e(String tag, Throwable tr, String format, Object... args) { app.common.Logger2.e(tag, tr, format, args); }
    public static void logBytes(String tag, int priority, byte[] bytes) { app.common.Logger2.logBytes(tag, priority, bytes); }
}
