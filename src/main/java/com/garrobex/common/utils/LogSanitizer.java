package com.garrobex.common.utils;

import android.util.Log;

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
}
