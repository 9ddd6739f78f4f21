package com.garrobex.widget.tags;

/**
 * Attribute IDs.
 */
public final class AttrIds {

    /**
     * Raw attribute ids. Each must equal the id generated for its attribute, or lookups resolve a
     * different attribute.
     */
    public static final int TAG_STYLE_ATTR  = 0x7f0402d5;

    public static final int TAG_LAYOUT_ATTR = 0x7f0402d6;

    /***
     * State merged into the drawable state of a soft focused tag.
     */
    public static final int TAG_STATE_ATTR  = 0x7f0402d9;

    public static final int TAG_TEXT_ATTR    = 0x7f0402da;
}
