/*
 * Sorted merge over several cursors that hides rows comparing equal, per the comparator, to the
 * row another cursor is on. At construction and after each recompute it walks the whole sorted
 * order once, storing how many duplicates sit at each visible position and lowering the count to
 * match. moveBetween then widens each step by those numbers before handing it to
 * SortCursor.advance.
 */
package com.garrobex.common.database;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import app.cursor.base.SortOrderComparator;

/**
 * Sort cursor that skips rows comparing equal across the underlying cursors.
 * The number of duplicates at each position is precomputed and used to adjust
 * the offsets when moving between positions.
 */
public class DistinctSortCursor extends SortCursor {
    private final Map<Integer, Integer> duplicateCounts = new HashMap<Integer, Integer>();
    private int count = 0;

    public DistinctSortCursor(Cursor[] cursors, SortOrderComparator comparator, boolean compoundIds) {
        super(cursors, comparator, compoundIds);
        computeDuplicates();
    }

    /**
     * Each pass advances by end, one plus the previous row's duplicate count, so those duplicates
     * are stepped over; child positions are saved and restored so the walk leaves them where they
     * were.
     */
    private void computeDuplicates() {
        int position = 0;
        int end = 1;
        int[] savedPosition = savePositions();

        count = super.getCount();

        while (position < count) {
            // Shadows the field; the loop test and this.count below mean the field, which shrinks
            // as duplicates are found.
            int count = 0;
            Cursor cursor = advance(end);

            for (Cursor c : cursors) {
                if (c != null && !c.isAfterLast() && !c.equals(cursor) &&
                        comparator.compare(c, cursor) == 0) {
                    count++;
                }
            }

            if (count > 0) {
                duplicateCounts.put(position, count);
            }

            end = count + 1;
            position++;
            this.count -= count;
        }

        restorePositions(savedPosition);
    }

    @Override
    protected void recompute() {
        super.recompute();
        duplicateCounts.clear();
        computeDuplicates();
    }

    @Override
    protected Cursor moveBetween(int oldPosition, int newPosition) {
        // Example moving forward from 0 to 2 with two duplicates recorded at 1: ofs starts at 2,
        // position 1 adds 2, so advance(4) runs. Going backward the range shifts down one, so
        // moving from 3 to 1 checks positions 2 and 1.
        int ofs = newPosition - oldPosition;
        boolean forward = ofs >= 0;
        int start = forward ? oldPosition : oldPosition - 1;
        int end = forward ? newPosition : newPosition - 1;
        int position = start;

        do {
            if (duplicateCounts.containsKey(position)) {
                if (forward) {
                    ofs += duplicateCounts.get(position);
                } else {
                    ofs -= duplicateCounts.get(position);
                }
            }

            if (forward) {
                position++;
            } else {
                position--;
            }
        } while (position != end);

        return advance(ofs);
    }

    /**
     * Returns the number of rows in this cursor.
     *
     * @return the number of rows in this cursor.
     */
    @Override
    public int getCount() {
        return count;
    }
}
