/*
 * Holds the theme attribute id PreferenceUtils reads for the toolbar color.
 */
package app.preferences;

public final class ThemeAttrIds {
    public static final int themeAttr = 2130968827;
}
