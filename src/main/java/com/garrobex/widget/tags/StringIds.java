/*
 * Holds an int resource ID constant for the delete label.
 */
package com.garrobex.widget.tags;

public final class StringIds {

    public static final int DELETE_LABEL  = 0x7f100013;
}
