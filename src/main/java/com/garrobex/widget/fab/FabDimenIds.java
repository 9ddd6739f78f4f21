package com.garrobex.widget.fab;

/**
 * A list of dimension IDs.
 */
public final class FabDimenIds {

    /**
     * These raw ints are passed straight to resource lookups, so each must match the built
     * resource IDs.
     */
    public static final int defaultSize = 2131165545;
    public static final int largeSize = 2131165546;
    public static final int smallSize = 2131165548;
}
