package com.garrobex.universalsearch.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Base class for Universal Search adapters which implement search functionality for BBM.
 */
abstract class BaseBBMSearchAdapter extends BaseSearchAdapter
{
    private static final String TAG = BaseSearchAdapter.class.getSimpleName();

    /**
     * Subclass of CursorWrapper which overrides the 'getLong' function.
     * On calls to 'getLong', if the column index for 'timestamp' is passed in, the value retrieved
     * is converted from seconds to milliseconds.
     */
    class BBMSearchCursorWrapper extends CursorWrapper
    {
        protected BBMSearchCursorWrapper(final Cursor cursor)
        {
            super(cursor);
        }

        @Override
        public long getLong(final int columnIndex)
        {
            long value = super.getLong(columnIndex);

            // On any calls to getLong, if the query column equals 'timestamp', convert the timestamp
            // from seconds to milliseconds.
            if (columnIndex == this.getColumnIndex("timestamp"))
            {
                // Seconds become milliseconds: a stored 1500 is returned as 1500000. Only the
                // 'timestamp' column is scaled, and every other column passes through unchanged.
                value *= 1000;
            }

            return value;
        }
    }
}
