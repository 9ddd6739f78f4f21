package device;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a folder syncs.
 */
public final class DeviceState {
    /** Long enough for one folder's sync; the lock ends by itself. */
    private static final long SYNC_WAKE_MILLIS = 60 * 1000L;

    private DeviceState() {
    }

    /** Holds a partial wake lock for the next minute. */
    public static void acquire(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "email:folderSync").acquire(SYNC_WAKE_MILLIS);
        }
    }
}
