/*
 * Stand-in for the logger of the Twitter kit's base library (Fabric, not served): d a debug line,
 * e an error with its cause.
 */
package io.fabric.sdk.android;

import android.util.Log;

public final class Logger {

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void e(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
