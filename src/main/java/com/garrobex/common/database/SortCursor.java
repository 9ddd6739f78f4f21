/*
 * Merges several cursors into one sequence ordered by a comparator, as in the merge step of a
 * merge sort. Each non-current child waits on its next candidate row; advance steps the current
 * child and then picks whichever child's row sorts first, or last when moving backward. onMove
 * either replays a cached snapshot of every child's position for the target row or advances from
 * the last position, caching the new snapshot in an LRU keyed by merged position.
 */
package com.garrobex.common.database;

import android.database.Cursor;
import android.os.Bundle;
import android.util.LruCache;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import app.cursor.base.SortOrderComparator;

/**
 * Quasi-merge cursor where the data is ordered per the comparator passed in to the
 * constructor.  Zero length cursors are ignored, otherwise cursors are tracked in
 * position and compared against one another and among individual cursors to compute
 * the correct ordering.
 */
public class SortCursor extends MergeCursor {
    protected final SortOrderComparator comparator;
    private final LruCache<Integer, SavedState> cache;
    private int lastPosition = -1;
    private boolean forward = true;

    /**
     * Snapshot taken for one merged row: which child is current, each child's position, and the
     * direction of travel.
     */
    private final class SavedState {
        public int cursorIndex = 0;
        public int positions[] = null;
        public boolean forward;
    }

    public SortCursor(Cursor[] cursors, SortOrderComparator comparator, boolean compoundIds) {
        this(cursors, comparator, compoundIds, 100, null);
    }

    public SortCursor(Cursor[] cursors, SortOrderComparator comparator, boolean compoundIds,
            int cacheSize, Bundle sectionBundle) {
        super(cursors, compoundIds, sectionBundle);

        this.comparator = comparator;

        Preconditions.checkNotNull(comparator, "Comparator is null");

        // Entries hold child positions, so recompute empties the cache whenever the data changes.
        cache = new LruCache<Integer, SavedState>(cacheSize);
    }

    private SavedState saveState(Cursor cursor, boolean forward) {
        SavedState result = null;

        if (cursor != null) {
            result = new SavedState();
            result.cursorIndex = indexOfCursor(cursor);
            result.positions = savePositions();
            result.forward = forward;
        }

        return result;
    }

    private Cursor findNextCursor(boolean forward) {
        int first = -1;
        // Unused slots stay null; first is the index of the last filled slot.
        Cursor[] sortCursors = new Cursor[cursors.length];

        Arrays.fill(sortCursors, null);

        for (Cursor cursor : cursors) {
            // A child before its first row is started when moving forward, and one past its last
            // row when moving backward; a child already exhausted in the direction of travel is
            // left out.
            if (forward && cursor.isBeforeFirst()) {
                if (!cursor.moveToFirst()) {
                    continue;
                }
            } else if (!forward && cursor.isAfterLast()) {
                if (!cursor.moveToLast()) {
                    continue;
                }
            }

            if (cursor.isBeforeFirst()) {
                continue;
            }

            if (cursor.isAfterLast()) {
                continue;
            }

            if (cursor.getCount() == 0) {
                continue;
            }

            sortCursors[++first] = cursor;
        }

        if (first == -1) {
            return null;
        }

        // Forward travel takes the smallest row, backward travel the largest.
        Arrays.sort(sortCursors, 0, first + 1, comparator);

        if (forward) {
            return sortCursors[0];
        } else {
            return sortCursors[first];
        }
    }

    private Cursor restoreState(SavedState state) {
        restorePositions(state.positions);
        forward = state.forward;
        return cursors[state.cursorIndex];
    }

    @Override
    protected void recompute() {
        super.recompute();
        cache.evictAll();
    }

    protected Cursor advance(int dir) {
        boolean forward = dir >= 0;

        // On a change of direction the other children are stepped once the new way, so their
        // waiting rows face the new direction; the current child keeps its row.
        if (forward != this.forward) {
            for (Cursor cursor : cursors) {
                if (forward && cursor != currentCursor && !cursor.isAfterLast()) {
                    cursor.moveToNext();
                } else if (!forward && cursor != currentCursor && !cursor.isBeforeFirst()) {
                    cursor.moveToPrevious();
                }
            }
        }

        for (int i = 0; i < Math.abs(dir); i++) {
            // The current child first leaves the row just returned, then all children compete for
            // the next one; if none has a row left, currentCursor is kept.
            if (currentCursor != null &&
                    (!currentCursor.isBeforeFirst() && !currentCursor.isAfterLast())) {
                if (forward) {
                    currentCursor.moveToNext();
                } else {
                    currentCursor.moveToPrevious();
                }
            }

            Cursor cursor = findNextCursor(forward);

            if (cursor != null) {
                currentCursor = cursor;
            }
        }

        this.forward = forward;
        return currentCursor;
    }

    protected Cursor moveBetween(int oldPosition, int newPosition) {
        return advance(newPosition - oldPosition);
    }

    protected int[] savePositions() {
        int[] positions = new int[cursors.length];

        for (int i = 0; i < cursors.length; i++) {
            // Every array entry must be non-null here, since getPosition is called on each.
            positions[i] = cursors[i].getPosition();
        }

        return positions;
    }

    protected void restorePositions(int[] positions) {
        for (int i = 0; i < cursors.length; i++) {
            int position = positions[i];

            cursors[i].moveToPosition(position);
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // The old snapshot lets a failed move put every child back.
        SavedState state = saveState(currentCursor, forward);
        SavedState newState = null;

        newState = cache.get(newPosition);

        if (newState == null) {
            // lastPosition starts at -1, so the first move to 0 runs advance(1) from before the
            // start.
            currentCursor = moveBetween(lastPosition, newPosition);
        } else {
            currentCursor = restoreState(newState);
        }

        if (currentCursor == null) {
            restoreState(state);
        } else if (newState == null) {
            cache.put(newPosition, saveState(currentCursor, forward));
        }

        lastPosition = newPosition;
        // Always reports success, even when the children were put back.
        return true;
    }
}
