package com.garrobex.common.logging;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class Logger {
    public static final String TAG = Logger2.TAG;

    private Logger() {}

    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void d(String tag, String format, Object... args) { Logger2.d(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void warn(String tag, Throwable tr, String format, Object... args) { Logger2.warn(tag, tr, format, args); }
    public static void warning(String tag, String format, Object... args) { Logger2.warning(tag, format, args); }
    public static void error(String tag, Throwable tr, String format, Object... args) { Logger2.error(tag, tr, format, args); }
}
