package com.garrobex.common.utils;

import android.util.Log;

import app.common.Logger2;

/**
 * Log helper of the common utilities: messages go to android.util.Log under the given tag.
 */
public final class LogSanitizer {
    public static final String TAG = "LogSanitizer";

    private LogSanitizer() {
    }

    public static void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    /** The value as it may be logged (Logger2's redaction). */
    public static String sanitize(String value) {
        return Logger2.sanitize(value);
    }
}
