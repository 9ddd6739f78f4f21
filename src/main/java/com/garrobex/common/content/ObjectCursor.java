/*
 * Cursor wrapper holding an int-keyed SparseArray cache of T, which close empties; it may start
 * with no wrapped cursor, so close forwards only once one is set.
 */
package com.garrobex.common.content;

import android.database.CursorWrapper;
import android.util.SparseArray;

public class ObjectCursor<T> extends CursorWrapper {

    private SparseArray<T> cache = new SparseArray<T>();

    @Override
    public void close() {
        if (getWrappedCursor() != null) {
            super.close();
        }

        cache.clear();
    }

    protected ObjectCursor() {
        super(null);
    }
}
