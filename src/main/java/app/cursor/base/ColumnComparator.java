package app.cursor.base;

import android.database.Cursor;

import app.common.Logger2;

import java.text.Collator;

/**
 * A comparator that implements {@link #compare(Cursor, Cursor)} to order rows by the given column name.
 * <p>
 * The target row types do not need to match but the types of the values for the given columns must match.
 * </p>
 */
public class ColumnComparator extends SortOrderComparator
{
    /**
     * The default locale collator instance.
     */
    private final Collator collator = Collator.getInstance();
    /**
     * The column to order by.
     */
    private String columnName;

    /**
     * When set, strings are compared in lower case; otherwise they are compared as they are.
     */
    private boolean ignoreCase;

    /**
     * Constructs a comparator with ascending sort order and the ignore-case flag set.
     *
     * @param columnName the column to sort by
     */
    public ColumnComparator(String columnName)
    {
        // Ascending with the ignore-case flag set, so strings are lower-cased before
        // collating.
        this(columnName, true);
    }

    /**
     * Logs column names for the cursor.
     *
     * @param cursor the cursor to enumerate columns names for
     */
    private void logColumnNames(Cursor cursor)
    {
        StringBuilder columns = new StringBuilder("Columns: ");
        for (String columns1 : cursor.getColumnNames()) {
            columns.append(columns1).append(";");
        }
        Logger2.warn("ColumnComparator", columns.toString());
    }

    /**
     * Compares the two cursors at the current position by the {@link #columnName}.
     * <p>
     * This implementation does not check bounds. If either column
     * is not present, an {@link IllegalArgumentException} is thrown.  If either cursor has a null value
     * for the column, the missing value is considered less than the non-null value.
     * </p>
     *
     * @param lhs the first cursor
     * @param rhs the second cursor
     * @return the comparison value
     */
    public int compare(Cursor lhs, Cursor rhs)
    {
        int compare = 0;
        int lhsIndex;
        int rhsIndex;

        // Null cursors are ordered by compareNulls and empty ones by compareEmptyCursors before
        // any column lookup, so neither needs the column.
        if (lhs != null && rhs != null) {

            if (lhs.getCount() == 0 || rhs.getCount() == 0) {
                compare = compareEmptyCursors(lhs, rhs);
            } else if (lhs != rhs) {

                // The same cursor instance compares equal without being read. Two different
                // cursors must both have the column.
                lhsIndex = lhs.getColumnIndex(columnName);
                rhsIndex = rhs.getColumnIndex(columnName);

                // Column names are logged before throwing, to show what the cursor did offer.
                if (lhsIndex == -1) {
                    logColumnNames(lhs);
                    throw new IllegalArgumentException("First compare cursor does not contain column " + columnName);
                } else if (rhsIndex == -1) {
                    logColumnNames(rhs);
                    throw new IllegalArgumentException("Second compare cursor does not contain column " + columnName);
                }

                compare = compareValues(lhs, lhsIndex, rhs, rhsIndex);
            }
        } else {
            compare = compareNulls(lhs, rhs);
        }

        // Every result, including one from an overridden compareValues, is flipped for descending
        // and clamped to -1..1.
        return applyOrder(compare);
    }


    /**
     * Compares two values in the same column of two cursors.
     */
    protected int compareValues(Cursor lhs, int lhsIndex, Cursor rhs, int rhsIndex)
    {
        int compare;
        final int lhsType = lhs.getType(lhsIndex);
        final int rhsType = rhs.getType(rhsIndex);

        // A null value sorts before any non-null one: lhs null with rhs non-null gives -1, and the
        // reverse gives 1. Otherwise the types must match exactly, so INTEGER against FLOAT
        // throws.
        if (lhsType != Cursor.FIELD_TYPE_NULL || rhsType == Cursor.FIELD_TYPE_NULL) {
            if (lhsType == Cursor.FIELD_TYPE_NULL || rhsType != Cursor.FIELD_TYPE_NULL) {
                if (lhsType == rhsType) {
                    switch (lhsType) {
                        case Cursor.FIELD_TYPE_NULL:
                            compare = 0;
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            compare = compareFloats(lhs.getDouble(lhsIndex), rhs.getDouble(rhsIndex));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            compare = compareLongs(lhs.getLong(lhsIndex), rhs.getLong(rhsIndex));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            compare = compareStrings(lhs.getString(lhsIndex), rhs.getString(rhsIndex));
                            break;
                        default:
                            // BLOB and any other unlisted type cannot be compared.
                            throw new IllegalArgumentException("Field type not supported for compare");
                    }
                } else {
                    throw new IllegalArgumentException("Column types do not match. (" + lhsType + "," + rhsType + ")");
                }
            } else {
                compare = 1;
            }
        } else {
            compare = -1;
        }

        return compare;
    }


    /**
     * Determine the sort order to use for empty cursors.
     *
     * @param lhs first cursor
     * @param rhs second cursor
     * @return the empty cursor sort order
     */
    protected int compareEmptyCursors(Cursor lhs, Cursor rhs)
    {
        // An empty cursor sorts before a non-empty one, and two empty cursors are equal.
        return (lhs.getCount() == 0 && rhs.getCount() == 0) ? 0 : ((lhs.getCount() == 0) ? -1 : 1);
    }

    /**
     * Compares floating-point values.
     * <p>
     * If the value of lhs is greater than rhs return 1
     * if the value of lhs is less than rhs return -1
     * if both are equal return 0
     *
     * @param lhs left value
     * @param rhs right value
     *
     * @return the sort order for the values
     */
    protected final int compareFloats(double lhs, double rhs)
    {
        int compare;

        // NaN is neither greater nor less than anything, so it compares equal to every value.
        if (lhs > rhs) {
            compare = 1;
        } else if (lhs < rhs) {
            compare = -1;
        } else {
            compare = 0;
        }

        return compare;
    }

    /**
     * Compares integer values.
     *
     * @param lhs left value
     * @param rhs right value
     *
     * @return the sort order for the values
     */
    protected final int compareLongs(long lhs, long rhs)
    {
        int compare;

        // Compared directly rather than by subtraction, which could overflow. Long.MIN_VALUE
        // against 1 still gives -1.
        if (lhs > rhs) {
            compare = 1;
        } else if (lhs < rhs) {
            compare = -1;
        } else {
            compare = 0;
        }

        return compare;
    }

    /**
     * Compares two strings, both maybe null.  Nulls are considered less than non-null values.
     * With {@link #ignoreCase} set the strings are compared in lower case, otherwise as they are.
     *
     * @param lhs the first string
     * @param rhs the second string
     *
     * @return the collator comparison of both strings
     */
    protected final int compareStrings(String lhs, String rhs)
    {
        int compare;

        // Null strings sort first, matching the null-value rule in compareValues.
        if (lhs == null && rhs == null) {
            compare = 0;
        } else if (rhs == null) {
            compare = 1;
        } else if (lhs == null) {
            compare = -1;
        } else if (ignoreCase) {
            // Flag set: both sides are lower-cased in the default locale first. Flag cleared: the
            // strings are collated as given.
            compare = collator.compare(lhs.toLowerCase(), rhs.toLowerCase());
        } else {
            compare = collator.compare(lhs, rhs);
        }

        return compare;
    }

    /**
     * Determine the sort order to use for null cursors.
     */
    protected final int compareNulls(Cursor lhs, Cursor rhs)
    {
        int compare;
        // A null cursor sorts before a non-null one.
        if (lhs == null && rhs == null) {
            compare = 0;
        } else if (lhs == null) {
            compare = -1;
        } else {
            compare = 1;
        }
        return compare;
    }

    /**
     * Gets the sort order column name.
     *
     * @return the column name
     */
    public String getColumnName()
    {
        return columnName;
    }

    /**
     * Sets the ignore-case flag used by {@link #compareStrings}.
     *
     * @param ignoreCase the flag value
     */
    public void setIgnoreCase(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Constructs a comparator with ascending sort order.
     *
     * @param columnName the column name to order by
     * @param ignoreCase the ignore-case flag used by {@link #compareStrings}
     */
    public ColumnComparator(String columnName, boolean ignoreCase)
    {
        this(columnName, ignoreCase, 0);
    }

    /**
     * Constructs a comparator with the given ignore-case flag and sort order.
     *
     * @param columnName the column name to order by
     * @param ignoreCase the ignore-case flag used by {@link #compareStrings}
     * @param sortOrder  the sort order (0=asc;1=desc)
     */
    public ColumnComparator(String columnName, boolean ignoreCase, int sortOrder)
    {
        // super validates sortOrder first, so a bad order fails before the column name is checked.
        super(sortOrder);
        this.columnName = columnName;
        this.ignoreCase = ignoreCase;

        // The check runs after assignment, but the throw means no instance with an empty name is
        // ever returned.
        if (columnName == null || columnName.length() == 0) {
            throw new IllegalArgumentException("Null or empty column name");
        }
    }
}
