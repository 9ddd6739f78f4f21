/*
 * Drawable resource ids for the vibration-on and vibration-off icons.
 */
package app.haptic;

public final class HapticIcons {
    public static final int iconOn = R.drawable.ic_vibration_on;

    public static final int iconOff = R.drawable.ic_vibration_off;
}
