/*
 * Style resource ids for the default, dialog and compact themes, kept as constants.
 */
package app.haptic;

public final class HapticStyles {
    public static final int styleDefault = R.style.DefaultTheme;

    public static final int styleDialog = R.style.CalendarDialogTheme;

    public static final int styleCompact = R.style.CalendarTheme_Compact;
}
