/*
 * Holds the color resource id PreferenceUtils uses for the toolbar.
 */
package app.preferences;

public final class ColorIds {
    public static final int primaryColor = 2131099688;
}
