package com.garrobex.widget.fab;

/**
 * The list of FAB colour ids.
 */
public final class FabColorIds {
    public static final int defaultColor = R.color.fab_default_color;
    public static final int defaultHighlightColor = R.color.fab_default_highlight_color;
    public static final int defaultIconColor = R.color.fab_default_icon_color;
    public static final int closedColor = R.color.fab_closed_color;
    public static final int closedIconColor = R.color.fab_closed_icon_color;
}
