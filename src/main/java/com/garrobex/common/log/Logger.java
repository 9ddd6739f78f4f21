package com.garrobex.common.log;

import android.content.Intent;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class Logger {
    private Logger() {}

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void e(String tag, String format, Object... args) { Logger2.e(tag, format, args); }

    /** Logs the message, then the intent. */
    public static void debugWithIntent(String tag, Intent intent, String format, Object... args) {
        Logger2.debug(tag, format, args);
        Logger2.debug(tag, "intent: %s", intent);
    }

    public static String getCallerName() { return Logger2.getCallerName(); }
}
