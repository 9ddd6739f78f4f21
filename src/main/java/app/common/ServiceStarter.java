package app.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the program's services. A plain start that the system refuses while the program is in the
 * background (IllegalStateException) is made again as a foreground service start.
 */
public final class ServiceStarter {
    private static final String TAG = "ServiceStarter";

    private ServiceStarter() {}

    public static ComponentName start(Context context, Intent intent) {
        try {
            return context.startService(intent);
        } catch (IllegalStateException e) {
            Logger2.info(TAG, "Background start refused for %s, starting it in the foreground", intent);
            return context.startForegroundService(intent);
        }
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    /**
     * As startForegroundService, but a refused start is only logged: null is returned.
     */
    public static ComponentName startForegroundServiceSafely(Context context, Intent intent) {
        try {
            return context.startForegroundService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Logger2.error(TAG, e, "Unable to start %s", intent);
            return null;
        }
    }
}
