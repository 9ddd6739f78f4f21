/*
 * Holds a single layout resource id as a compile-time int constant.
 */
package app.ids3;

/**
 * Resource ids.
 */
public final class LayoutIds {
    public static final int layoutId = 2131558615;
}
