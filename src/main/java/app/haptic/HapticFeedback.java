package app.haptic;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Helper class to make pulsing the phone easy. A pulse is a very short
 * vibration; pulses are rate-limited and only happen while haptic feedback
 * is enabled in the system settings.
 */
public class HapticFeedback {
    /** The duration of the vibration. */
    private static final long VIBE_TIME = 5;

    /**
     * The minimum amount of time between two pulses, in ms.
     * The current value, 125ms allows for a pulse rate of 8 pulses
     * per second.
     */
    private static final long MIN_PULSE_DIFF = 1000 / 8;

    /**
     * Kept so stop() can unregister the same observer instance that start() registered.
     */
    private final Context context;
    private final ContentObserver observer;

    private Vibrator vibrator;
    private long lastPulseTime;
    private boolean hapticEnabled;

    public HapticFeedback(Context context) {
        this.context = context;
        // A null handler means onChange is not posted to any particular thread's looper.
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Re-reads the setting on every change, so toggling it in system settings takes
                // effect without calling start() again.
                hapticEnabled = isHapticEnabled(HapticFeedback.this.context);
            }
        };
    }

    private static boolean isHapticEnabled(Context context) {
        // An absent setting reads as 0, and only exactly 1 counts as enabled.
        return Settings.System.getInt(context.getContentResolver(),
            Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }

    /**
     * Start doing pulses. This will initialize the vibrator. The pulses are
     * ignored until you call this function.
     */
    public void start() {
        // pulse() is a no-op until this assigns the vibrator.
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        hapticEnabled = isHapticEnabled(context);
        Uri uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        context.getContentResolver().registerContentObserver(uri, false,
            observer);
    }

    /**
     * Stop vibrating. This releases the Vibrator and stops watching the
     * haptic feedback setting.
     */
    public void stop() {
        // Clearing the vibrator makes later pulse() calls no-ops until start() runs again.
        vibrator = null;
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Vibrate the phone briefly. Does nothing if pulses were not started,
     * haptic feedback is disabled, or the last pulse was too recent.
     */
    public void pulse() {
        if (vibrator != null && hapticEnabled) {
            final long now = SystemClock.uptimeMillis();
            // Dropped pulses leave lastPulseTime unchanged, so the gap is measured from the last
            // real vibration. For example, pulses at 1000 and 1100 ms: the second is dropped (100
            // < 125), and 1125 ms would vibrate.
            if ((now - lastPulseTime) >= MIN_PULSE_DIFF) {
                vibrator.vibrate(VIBE_TIME);
                lastPulseTime = now;
            }
        }
        // else: we don't have a vibrator or it is disabled
    }
}
