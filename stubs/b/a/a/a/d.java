/*
 * Stand-in for the logger of the Twitter kit's base library (not served), under the obfuscated
 * names the older login screen calls: alm() the logger, am a debug line, g an error with its cause.
 */
package b.a.a.a;

import android.util.Log;

public final class d {
    private static final d LOGGER = new d();

    public static d alm() {
        return LOGGER;
    }

    public void am(String tag, String message) {
        Log.d(tag, message);
    }

    public void g(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
