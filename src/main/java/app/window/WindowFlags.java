package app.window;

import android.app.Activity;

/**
 * Helper for setting the window flags of an activity.
 */
public final class WindowFlags {
    /**
     * Enables hardware acceleration for the window of the given activity.
     *
     * @param activity The activity to set the flag for
     * */
    public static void applyWindowFlag(Activity activity) {
        // Passing the flag as both value and mask turns on hardware acceleration and leaves every
        // other window flag unchanged.
        activity.getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
    }
}
