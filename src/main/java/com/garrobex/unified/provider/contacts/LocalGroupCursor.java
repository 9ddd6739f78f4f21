package com.garrobex.unified.provider.contacts;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract.Contacts;

import app.groups.UnifiedIdUtils;

/**
 * Wrapper for a local provider cursor. Remaps getLong(int) on the ID column to convert
 * local provider IDs into a unified row ID.
 */
public class LocalGroupCursor extends CursorWrapper {
    /**
     * Set to -1 when there is no _ID column, so no column is remapped. Left at 0 when the cursor
     * is null.
     */
    private int idColumnIndex;

    /**
     * Constructs the cursor wrapper.
     *
     * @param cursor The remote cursor.
     */
    public LocalGroupCursor(Cursor cursor) {
        super(cursor);

        if (cursor != null) {
            this.idColumnIndex = cursor.getColumnIndex(Contacts._ID);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        // Make sure to map the IDs to unified IDs
        if (columnIndex == idColumnIndex) {
            // Reads the raw local ID from the wrapped cursor and converts it. Every other column
            // passes through unchanged.
            return UnifiedIdUtils.toUnifiedRowId(this.getWrappedCursor().getLong(columnIndex));
        } else {
            return super.getLong(columnIndex);
        }
    }
}
