/*
 * Presents several cursors as one, laid end to end in array order, with null entries skipped.
 * onMove maps a merged position to the child holding it and moves that child; every column read
 * then goes to currentCursor, the child last chosen. An internal observer on each child resets the
 * total count and current cursor when data changes, while observers added from outside are
 * registered on the children directly. Reads of the id column can be rewritten to tag the row with
 * its cursor index.
 */
package com.garrobex.common.database;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.os.Bundle;

import com.google.common.base.Preconditions;

import cursorutil.CursorUtils;

import logging.Logger;

/**
 * Simple cursor that merges multiple cursors.  The views on the individual cursors is preserved
 * (i.e. this is _not_ a UNION query, it behaves more like a normal cursor over the merged result).
 * No SQL is executed other than the constituent component parts.
 *
 * In this implementation, the cursors return data ordered as cursor0, cursor1, cursor2...
 *
 * Optionally the IDs returned by the cursor can be "compound" IDs: the bits from (63 - n) upward,
 * n being the number of cursors, are cleared and bit (63 - i) is set, i being the index of the
 * cursor serving the request.  Be warned, this may change the notion of uniqueness of IDs.  If
 * cursors 0 and 1 both return ID of 42, this will cause 2^63 + 42 and 2^62 + 42 to be returned.
 */
public class MergeCursor extends AbstractCursor {
    /**
     * Stays true until a prefetching fill fails to reach the requested row; after that, fills
     * always start at the requested row.
     */
    private boolean prefetching = true;
    protected final Cursor[] cursors;
    protected Cursor currentCursor = null;
    private int totalCount = 0;
    /**
     * Stays -1 unless the constructor finds "_id" in the first non-null cursor; while it is -1 no
     * column is treated as the id.
     */
    private int idColumn = -1;
    private final boolean compoundIds;
    /**
     * One instance is shared by all children, so a change in any of them triggers recompute.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            recompute();
        }

        @Override
        public void onChanged() {
            recompute();
        }
    };

    /**
     * Returns the id of the current row, tagged with the index of its cursor if compound ids
     * are enabled.
     */
    private long getCompoundId() {
        // Keeps the low 63 - n bits of the id and sets one tag bit for the cursor index. With
        // three cursors the low 60 bits are kept and a row from cursor 2 gets bit 61; cursor 0
        // sets bit 63, which makes the result negative.
        if (compoundIds) {
            return (currentCursor.getLong(idColumn) & ~(-1L << (63 - cursors.length))) |
                    (1L << (63 - indexOfCursor(currentCursor)));
        } else {
            return currentCursor.getLong(idColumn);
        }
    }

    /**
     * Compares by identity and returns -1 when the cursor is not in the array.
     */
    public int indexOfCursor(Cursor cursor) {
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] == cursor) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts only open cursors; a closed child is logged and skipped, and currentCursor becomes
     * the first open child, or null when none remain.
     */
    protected void recompute() {
        currentCursor = null;
        totalCount = 0;

        for (Cursor cursor : cursors) {
            if (cursor == null) {
            } else if (cursor.isClosed()) {
                Logger.log("MergeCursor", "cursor closed " + cursor);
            } else {
                if (currentCursor == null) {
                    currentCursor = cursor;
                }

                totalCount += cursor.getCount();
            }
        }
    }

    public MergeCursor(Cursor[] cursors) {
        this(cursors, false);
    }

    public MergeCursor(Cursor[] cursors, boolean compoundIds) {
        this(cursors, compoundIds, null);
    }

    public MergeCursor(Cursor[] cursors, boolean compoundIds, Bundle sectionBundle) {
        super();
        this.cursors = cursors;

        // Rejects a null or empty array before the children are walked.
        Preconditions.checkNotNull(cursors);
        Preconditions.checkArgument(cursors.length > 0);

        this.compoundIds = compoundIds;
        CursorUtils.setSectionBundle(this, sectionBundle);

        for (Cursor cursor : cursors) {
            if (cursor == null) {
            } else {
                if (currentCursor == null) {
                    currentCursor = cursor;
                }

                cursor.registerDataSetObserver(observer);
                totalCount += cursor.getCount();
            }
        }

        // At least one non-null child is required, since every column read goes through
        // currentCursor.
        if (currentCursor == null) {
            throw new IllegalArgumentException("Cursor array contains all null arrays");
        }

        // The id index comes from the first non-null child and is then used for rows of every
        // child.
        if (currentCursor.getColumnCount() > 0) {
            idColumn = currentCursor.getColumnIndex("_id");
        }
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return true;
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                // Unregistering can throw IllegalStateException when the observer is not
                // registered; that is ignored and the child is still closed in finally.
                try {
                    cursor.unregisterDataSetObserver(observer);
                } catch (IllegalStateException e) {
                } finally {
                    cursor.close();
                }
            }
        }

        super.close();
    }

    @Override
    public void deactivate() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.deactivate();
            }
        }

        super.deactivate();
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        if (prefetching) {
            // Starts the window up to 100 rows before position so rows just above it are filled
            // too. Example: position 250 starts at 150; if the window holds only 80 rows it ends
            // at 229, short of 250, so prefetching is switched off and the window is refilled from
            // 250.
            int offset = Math.max(position - 100, 0);

            super.fillWindow(offset, window);

            if (offset + window.getNumRows() <= position) {
                prefetching = false;
                super.fillWindow(position, window);
            }
        } else {
            super.fillWindow(position, window);
        }
    }

    @Override
    public byte[] getBlob(int column) {
        return currentCursor.getBlob(column);
    }

    @Override
    public String[] getColumnNames() {
        return currentCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    @Override
    public double getDouble(int column) {
        return currentCursor.getDouble(column);
    }

    @Override
    public float getFloat(int column) {
        return currentCursor.getFloat(column);
    }

    @Override
    public int getInt(int column) {
        return currentCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        // Only getLong and getString rewrite the id column; the other typed getters return the
        // child's raw value.
        if (column == idColumn) {
            return getCompoundId();
        } else {
            return currentCursor.getLong(column);
        }
    }

    @Override
    public short getShort(int column) {
        return currentCursor.getShort(column);
    }

    @Override
    public String getString(int column) {
        if (column == idColumn) {
            return Long.toString(getCompoundId());
        } else {
            return currentCursor.getString(column);
        }
    }

    @Override
    public int getType(int column) {
        return currentCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return currentCursor.isNull(column);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        int start = 0;
        Cursor found = null;

        for (Cursor cursor : cursors) {
            if (cursor == null) {
                continue;
            }

            // Walks the children, summing their counts. Example with counts 3 and 5: position 4
            // fails the first check (4 < 3 is false), start becomes 3, then the second child
            // matches and moves to row 1.
            if (newPosition < start + cursor.getCount()) {
                currentCursor = cursor;
                found = cursor;
                break;
            }

            start += cursor.getCount();
        }

        if (found != null) {
            return found.moveToPosition(newPosition - start);
        } else {
            return false;
        }
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.registerContentObserver(observer);
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the children rather than to AbstractCursor, so they receive each child's
        // own notifications.
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.registerDataSetObserver(observer);
            }
        }
    }

    @Override
    public boolean requery() {
        // Stops at the first child that fails; children before it stay requeried.
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.requery()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Bundle respond(Bundle extras) {
        // Only the current child answers.
        return currentCursor.respond(extras);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.unregisterDataSetObserver(observer);
            }
        }
    }

}
