package com.garrobex.widget.fab;

/**
 * A list of FAB drawable IDs.
 */
public final class FabDrawableIds {

    /**
     * These raw ints are passed straight to resource lookups, so each must match the built
     * resource IDs.
     */
    public static final int defaultIcon = 2131231159;
    public static final int closeIcon = 2131231174;
}
