/*
 * Resource ids the search provider resolves with Context.getString for its synthetic rows.
 */
package com.garrobex.unified.provider;

public final class UnifiedStringResources {
    public static final int fetchMoreText = 2131888231;
    public static final int launchItemText = 2131888232;
}
