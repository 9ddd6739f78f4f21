/*
 * Holds two resource ids, set as raw integers at class load.
 */
package app.resources.ids;

public final class MiscResourceIds {
    public static final int primaryResId;
    public static final int secondaryResId;

    static {
        primaryResId = 2131165352;
        secondaryResId = 2131165354;
    }
}
