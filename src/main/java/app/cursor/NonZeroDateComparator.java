/*
 * Orders rows by a date column where 0 means no date, placing 0 and null after any real date. Two
 * integers are compared with zero raised to Long.MAX_VALUE, a null equals an integer zero,
 * integers sort before other types, which sort before null, and two non-integer, non-null values
 * use the base comparison.
 */
package app.cursor;

import android.database.Cursor;

import app.cursor.base.ColumnComparator;

public class NonZeroDateComparator extends ColumnComparator {

    public NonZeroDateComparator(String column) {
        super(column, false, 0);
    }

    private int compareZeroAsMax(long v1, long v2) {
        // With 0 and 1700 this gives MAX_VALUE and 1700, so the undated value is the larger of the
        // two.
        v1 = v1 == 0 ? Long.MAX_VALUE : v1;
        v2 = v2 == 0 ? Long.MAX_VALUE : v2;

        return super.compareLongs(v1, v2);
    }

    // A null value and an integer zero compare as equal.
    @Override
    protected int compareValues(Cursor c1, int column1, Cursor c2, int column2) {
        int type1 = c1.getType(column1);
        int type2 = c2.getType(column2);
        int result;

        if (type1 == type2) {
            switch (type1) {
            case Cursor.FIELD_TYPE_NULL:
                result = 0;
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                result = compareZeroAsMax(c1.getLong(column1), c2.getLong(column2));

                break;
            default:
                result = super.compareValues(c1, column1, c2, column2);
            }
        } else if (type1 == Cursor.FIELD_TYPE_NULL) {
            // A null first row sorts after any non-null value except an integer 0, which it
            // equals.
            result = (type2 == Cursor.FIELD_TYPE_INTEGER && c2.getLong(column2) == 0) ? 0 : +1;
        } else if (type1 == Cursor.FIELD_TYPE_INTEGER) {
            result = (type2 == Cursor.FIELD_TYPE_NULL && c1.getLong(column1) == 0) ? 0 : -1;
        } else if (type2 == Cursor.FIELD_TYPE_NULL) {
            result = -1;
        } else if (type2 == Cursor.FIELD_TYPE_INTEGER) {
            result = +1;
        } else {
            result = super.compareValues(c1, column1, c2, column2);
        }

        return result;
    }
}
