package com.garrobex.account.registry;

/**
 * Determines which element the style being registered applies to.
 */
public enum ElementType {
    /**
     * The style applies to the Primary Icon element of the template
     */
    PrimaryIcon,

    /**
     * The style applies to the primary text element of the item
     */
    PrimaryText,

    /**
     * The style applies to the secondary text of the item
     */
    SecondaryText,

    /**
     * The style applies to the time stamp of the item
     */
    Timestamp,

    /**
     * The style applies to the first of two optional indicators of the item
     */
    Status1,

    /**
     * The style applies to the second of the two optional indicators
     */
    Status2;

    /**
     * Returns the index associated with the enum
     *
     * @return The ordinal index of this element
     */
    public int getIndex() {
        // The index is the declaration position, PrimaryIcon 0 through Status2 5. Inserting or
        // reordering constants shifts every later index.
        return ordinal();
    };
}
