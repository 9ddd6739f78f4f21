/*
 * Holds one string resource id, set once at class load.
 */
package app.resources.ids;

public final class StringResourceIds {
    public static final int appNameResId;

    static {
        appNameResId = 2131623940;
    }
}
