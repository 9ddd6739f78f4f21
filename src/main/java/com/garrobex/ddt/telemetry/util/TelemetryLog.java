package com.garrobex.ddt.telemetry.util;

import app.common.Logger2;

/**
 * Log of the telemetry code; hands each message on to the program's logger.
 */
public final class TelemetryLog {
    private TelemetryLog() {
    }

    public static void d(String tag, String message) {
        Logger2.debug(tag, "%s", message);
    }

    public static void info(String tag, String message) {
        Logger2.info(tag, "%s", message);
    }

    public static void warn(String tag, String message) {
        Logger2.warn(tag, "%s", message);
    }

    public static void error(String tag, String message) {
        Logger2.error(tag, "%s", message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger2.error(tag, throwable, "%s", message);
    }
}
