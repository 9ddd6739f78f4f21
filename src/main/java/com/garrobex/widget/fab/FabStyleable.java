/*
 * Holds arrays of attribute resource IDs and index constants into them. FloatingActionButton
 * passes attrs to obtainStyledAttributes and reads the result at colorAttr, highlightColorAttr,
 * iconColorAttr, iconAttr and sizeAttr.
 */
package com.garrobex.widget.fab;

/**
 * A list of Styleable references.
 */
public final class FabStyleable {

    /**
     * Each constant is a position in the attrs array as passed to obtainStyledAttributes, so
     * changing the order of that array means renumbering these.
     */
    public static final int colorAttr = 5;
    public static final int highlightColorAttr = 7;
    public static final int iconColorAttr = 9;
    public static final int iconAttr = 8;
    /**
     * Read as an int; FloatingActionButton treats 1 as small and any other value as large.
     */
    public static final int sizeAttr = 2;

    public static final int[] fabAttrs = new int[] {
            2130968965,
            2130968966,
            2130968975,
            2130968976,
            2130968977,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130968993};

    /**
     * The TypedArray returns values at this array's positions, which the index constants above
     * point to.
     */
    public static final int[] attrs = new int[] {
            2130968670,
            2130968671,
            2130968675,
            2130968714,
            2130968901,
            2130968967,
            2130968971,
            2130968972,
            2130968973,
            2130968974,
            2130968982,
            2130969024,
            2130969034,
            2130969171,
            2130969228,
            2130969242,
            2130969261,
            2130969434};

    public static final int[] extraAttrs = new int[] {
            2130968983,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968991,
            2130968992 };
}
