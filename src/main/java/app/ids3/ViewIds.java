/*
 * Holds three view resource ids as compile-time int constants.
 */
package app.ids3;

/**
 * Resource ids.
 */
public final class ViewIds {
    public static final int primaryViewId = 2131362403;
    public static final int secondaryViewId = 2131362421;
    public static final int tertiaryViewId = 2131362422;
}
