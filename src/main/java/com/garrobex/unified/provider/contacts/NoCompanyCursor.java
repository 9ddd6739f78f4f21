/*
 * Hides one column of a wrapped cursor by reporting it as null through getString,
 * copyStringToBuffer and getType, while every other column passes through. Deferred snippeting
 * extras are copied from the wrapped cursor.
 */
package com.garrobex.unified.provider.contacts;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;

import app.groups.UnifiedContactUtils;

public class NoCompanyCursor extends CursorWrapper {
    /**
     * Index of the masked column; -1 or any index outside the cursor masks nothing.
     */
    int companyColumn;

    public NoCompanyCursor(Cursor wrapped, int companyColumn) {
        super(wrapped);
        this.companyColumn = companyColumn;

        if (wrapped != null) {
            UnifiedContactUtils.copyDeferredSnippeting(wrapped.getExtras(), getExtras());
        }
    }

    @Override
    public void copyStringToBuffer(int index, CharArrayBuffer buffer) {
        // The buffer is emptied rather than left holding earlier characters, which matches the
        // null that getString returns.
        if (index == companyColumn) {
            buffer.data = null;
            buffer.sizeCopied = 0;
        } else {
            super.copyStringToBuffer(index, buffer);
        }
    }

    @Override
    public String getString(int index) {
        if (index == companyColumn) {
            return null;
        } else {
            return super.getString(index);
        }
    }

    @Override
    public int getType(int index) {
        if (index == companyColumn) {
            return Cursor.FIELD_TYPE_NULL;
        } else {
            return super.getType(index);
        }
    }
}
