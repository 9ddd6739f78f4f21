package app.resources.ids;

/**
 * Fixed drawable ids, set once in the static initializer.
 */
public final class DrawableResourceIds {
    public static final int firstDrawableResId;
    public static final int secondDrawableResId;

    static {
        firstDrawableResId = 2131230937;
        secondDrawableResId = 2131230938;
    }
}
