/*
 * Aggregates message data from all profiles under a unified authority, ordering the merged results
 * with a descending comparator built from the sort order.
 */
package com.garrobex.unified.provider;

import app.galsarel.provider.MessageContract;

import app.cursor.base.MultiColumnComparator;

public class UnifiedMessageProvider extends MultiProfileProvider {
    @Override
    protected String getProfileAuthority() {
        return MessageContract.authority;
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        SortSpec spec = null;
        if (null != sortOrder) {
            MultiColumnComparator.Builder bld = new MultiColumnComparator.Builder();
            bld.addColumns(sortOrder);
            spec = new SortSpec();
            spec.sortComparator = bld.build();
            // Any non-null sort order, including an empty one, yields a spec; a null sort order
            // yields no spec.
            spec.ascending = false;
        }

        return spec;
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.message.provider";
    }
}
