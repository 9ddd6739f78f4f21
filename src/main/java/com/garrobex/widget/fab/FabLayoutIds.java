package com.garrobex.widget.fab;

/**
 * A list of layout IDs.
 */
public final class FabLayoutIds {

    /**
     * A raw layout resource ID, which must match the built resource IDs.
     */
    public static final int layoutRes = 2131558560;
}
