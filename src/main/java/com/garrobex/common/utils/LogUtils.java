package com.garrobex.common.utils;

/**
 * Logging calls of the social and places code; each member hands on to app.common.Logger2.
 */
public final class LogUtils {

    private LogUtils() {}

    public static void d(String tag, String format, Object... args) { app.common.Logger2.d(tag, format, args); }
    public static void i(String tag, String format, Object... args) { app.common.Logger2.i(tag, format, args); }
    public static void w(String tag, String format, Object... args) { app.common.Logger2.w(tag, format, args); }
    public static void e(String tag, Throwable tr, String format, Object... args) { app.common.Logger2.e(tag, tr, format, args); }
    public static void logException(String tag, String message, Throwable tr) { app.common.Logger2.logException(tag, tr, "%s", message); }
}
