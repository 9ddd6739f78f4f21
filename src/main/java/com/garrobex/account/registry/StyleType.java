package com.garrobex.account.registry;

/**
 * Describes the style's purpose
 */
public enum StyleType {
    /**
     * The icon to be displayed
     */
    Icon,

    /**
     * The text style for the item's elements to be applied
     */
    TextStyle;

    /**
     * Used to get the index for storing the style type in the database
     *
     * @return The ordinal index for this style
     */
    public int getIndex() {
        // Icon is 0 and TextStyle is 1. These values are stored, so the order must not change.
        return ordinal();
    };
}
