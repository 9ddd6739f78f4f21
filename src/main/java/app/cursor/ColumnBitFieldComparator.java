/*
 * Orders cursor rows by an integer column after passing each value through a caller-supplied
 * LongMapper, so only the mapped part of the value, such as selected bits, decides the order. A
 * null sorts before any non-null value, and mismatched or non-integer column types throw
 * IllegalArgumentException.
 */
package app.cursor;

import android.database.Cursor;

import app.cursor.base.ColumnComparator;

public class ColumnBitFieldComparator extends ColumnComparator {

    private final LongMapper transform;

    public interface LongMapper {

        long map(long value);
    }

    public ColumnBitFieldComparator(String column, LongMapper transform) {
        this(column, transform, 0);
    }

    public ColumnBitFieldComparator(String column, LongMapper transform, int flags) {
        super(column, false, flags);
        this.transform = transform;
    }

    @Override
    protected int compareValues(Cursor c1, int column1, Cursor c2, int column2) {
        int type1 = c1.getType(column1);
        int type2 = c2.getType(column2);
        int result;

        if (type1 == Cursor.FIELD_TYPE_NULL && type2 != Cursor.FIELD_TYPE_NULL) {
            result = -1;
        } else if (type1 != Cursor.FIELD_TYPE_NULL && type2 == Cursor.FIELD_TYPE_NULL) {
            result = +1;
        } else if (type1 != type2) {
            throw new IllegalArgumentException("Column types do not match. (" + type1 + "," + type2 + ")");
        } else if (type1 == Cursor.FIELD_TYPE_INTEGER) {
            // Both sides go through the same mapper first; with v -> v & 4, raw values 5 and 3 are
            // compared as 4 and 0.
            result = compareLongs(transform.map(c1.getLong(column1)), transform.map(c2.getLong(column2)));
        } else {
            throw new IllegalArgumentException("Column must be of integer type to use as a bit field");
        }

        return result;
    }

    /**
     * Returns 0 when the masks share no set bit and +1 otherwise, so it never reports less-than;
     * 0b0110 and 0b0011 share bit 1 and give +1.
     */
    public static int compareMasks(long mask1, long mask2) {
        return (mask1 & mask2) == 0 ? 0 : +1;
    }

}
