package sync;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pairs the rows of two cursors by the values of their key columns. Iterating it moves the cursors
 * and tells, for each step, whether the current row is only in the left cursor, only in the right
 * one, or in both. Rows are paired by key whatever order the cursors are sorted in; the left rows
 * come in their cursor's order, then the right rows that no left row matched.
 */
public class CursorComparator implements Iterable<CursorComparator.ChangeType> {

    public enum ChangeType {
        LEFT,
        RIGHT,
        BOTH
    }

    private final Cursor left;
    private final int[] leftColumns;
    private final Cursor right;
    private final int[] rightColumns;

    /**
     * @param orderDependent true when the caller sorted both cursors on the key columns; the rows
     *                       are paired by key either way
     */
    public CursorComparator(Cursor left, String[] leftColumnNames, Cursor right, String[] rightColumnNames,
                            boolean orderDependent) {
        if (leftColumnNames.length != rightColumnNames.length) {
            throw new IllegalArgumentException("The left and right key columns differ in number");
        }
        this.left = left;
        this.right = right;
        this.leftColumns = columnIndexes(left, leftColumnNames);
        this.rightColumns = columnIndexes(right, rightColumnNames);
    }

    private static int[] columnIndexes(Cursor cursor, String[] names) {
        final int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = cursor.getColumnIndexOrThrow(names[i]);
        }
        return indexes;
    }

    private static String key(Cursor cursor, int[] columns) {
        final StringBuilder key = new StringBuilder();
        for (int column : columns) {
            key.append(cursor.isNull(column) ? "\u0000" : cursor.getString(column)).append('\u0001');
        }
        return key.toString();
    }

    @Override
    public Iterator<ChangeType> iterator() {
        // The positions of the right rows by key, each taken once.
        final HashMap<String, LinkedList<Integer>> rightRows = new HashMap<>();
        final boolean[] paired = new boolean[right.getCount()];
        for (int position = 0; right.moveToPosition(position); position++) {
            rightRows.computeIfAbsent(key(right, rightColumns), k -> new LinkedList<>()).add(position);
        }
        left.moveToPosition(-1);

        return new Iterator<ChangeType>() {
            private int rightPosition = -1;

            @Override
            public boolean hasNext() {
                if (left.getPosition() + 1 < left.getCount()) {
                    return true;
                }
                for (int position = rightPosition + 1; position < paired.length; position++) {
                    if (!paired[position]) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public ChangeType next() {
                if (left.moveToNext()) {
                    final List<Integer> positions = rightRows.get(key(left, leftColumns));
                    if (positions == null || positions.isEmpty()) {
                        return ChangeType.LEFT;
                    }
                    final int position = positions.remove(0);
                    paired[position] = true;
                    right.moveToPosition(position);
                    return ChangeType.BOTH;
                }
                while (++rightPosition < paired.length) {
                    if (!paired[rightPosition]) {
                        right.moveToPosition(rightPosition);
                        return ChangeType.RIGHT;
                    }
                }
                throw new NoSuchElementException();
            }
        };
    }
}
