/*
 * Holds one fixed integer constant named as a layout resource id.
 */
package app.sync;

public final class LayoutResIds {

    public static final int layoutId = 2130903114;
}
