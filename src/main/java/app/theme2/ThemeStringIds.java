/*
 * Holds the string resource id whose text names the third flavour.
 */
package app.theme2;

public final class ThemeStringIds {
    public static final int stringResId;

    static {
        stringResId = R.string.applied_theme_flavour_tag;
    }
}
