package app.cursor.base;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A comparator class of other comparators.
 * <p>
 * The comparator interates through the column comparators in the given order and invoked
 * {@link ColumnComparator#compare(Cursor, Cursor)} for each comparator until a non-zero
 * result is produced. If all comparators produce zero, the results are equal.
 * </p>
 */
public final class MultiColumnComparator extends SortOrderComparator
{
    /**
     * A set of comparators to apply in order.
     */
    private ColumnComparator[] comparators;

    /**
     * Compares the sort order columns and returns the first non-zero sort order result.
     * <p>
     * If the number of rows does not match, results could be unstable. That is, if <tt>lhs</tt> and
     * <tt>rhs</tt> swap, the results may not be the opposite value.
     * </p>
     * <p>
     * Otherwise, the comparator will attempt to find the first non-zero sort order result treating
     * each row-value for each column as equivalent (see {@link ColumnComparator} for strategy).
     * </p>
     *
     * @param lhs the left cursor
     * @param rhs the right cursor
     *
     * @return zero (0) if values are the same, negative (-1) if lhs < rhs, positive (1) if rhs < lhs
     */
    public int compare(Cursor lhs, Cursor rhs)
    {
        int compare = 0;

        // Each comparator applies its own sort order. This object's own sort order is not applied
        // to the result.
        for (ColumnComparator comparator : comparators) {
            compare = comparator.compare(lhs, rhs);

            // The first non-zero result decides. An empty comparator list returns 0, so all rows
            // compare equal.
            if (compare != 0) {
                break;
            }
        }

        return compare;
    }

    /**
     * Gets the column names used for the order by.
     *
     * @return the sorted array of columns
     */
    public String[] getColumnNames()
    {
        // Names come out in comparator priority order.
        final String[] columnNames = new String[comparators.length];

        for (int i = 0; i < comparators.length; i++) {
            columnNames[i] = comparators[i].getColumnName();
        }

        return columnNames;
    }

    private MultiColumnComparator(ColumnComparator[] comparators)
    {
        // Fixed ascending; the direction lives in the column comparators.
        super(0);
        this.comparators = comparators;
    }

    /**
     * Class to assist in building such a comparator.
     */
    public static class Builder
    {
        /**
         * The list of comparator objects built.
         */
        private ArrayList<ColumnComparator> comparators = new ArrayList<ColumnComparator>();

        /**
         * The SqlOrderParser.
         */
        private SqlOrderParser orderParser = null;

        /**
         * Gets the order parser.
         *
         * @return order parser instance
         */
        private SqlOrderParser getParser()
        {
            // Created only on the first addColumns call.
            if (orderParser == null) {
                orderParser = new SqlOrderParser();
            }

            return orderParser;
        }

        /**
         * Sets the latest comparator column to ascending order.
         *
         * @return the builder
         */
        public Builder ascending()
        {
            if (comparators.size() == 0) {
                throw new IllegalStateException("No existing order by columns");
            }

            // Changes only the most recently added column. Example:
            // addColumn("a").descending().addColumn("b") orders by a descending, then b ascending.
            comparators.get(comparators.size() - 1).setSortOrder(0);
            return this;
        }

        /**
         * Builds the comparator object.
         *
         * @return the query comparator
         */
        public MultiColumnComparator build()
        {
            // The array holds the same comparator objects the builder keeps. Later modifier calls
            // on this builder still change the built comparator's last column.
            return new MultiColumnComparator(comparators.toArray(new ColumnComparator[comparators.size()]));
        }

        /**
         * Clears the ignore-case flag of the latest column.
         *
         * @return the builder
         */
        public Builder caseSensitive()
        {
            if (comparators.size() == 0) {
                throw new IllegalStateException("No existing order by columns");
            }

            // With the flag cleared, compareStrings collates the strings as given.
            comparators.get(comparators.size() - 1).setIgnoreCase(false);
            return this;
        }

        /**
         * Sets the ignore-case flag of the latest column.
         *
         * @return the builder
         */
        public Builder caseInsensitive()
        {
            if (comparators.size() == 0) {
                throw new IllegalStateException("No existing order by columns");
            }

            // Setting the flag makes compareStrings lower-case both values before collating.
            comparators.get(comparators.size() - 1).setIgnoreCase(true);
            return this;
        }

        /**
         * Sets the latest comparator column to descending order.
         *
         * @return the builder
         */
        public Builder descending()
        {
            if (comparators.size() == 0) {
                throw new IllegalStateException("No existing order by columns");
            }

            comparators.get(comparators.size() - 1).setSortOrder(1);
            return this;
        }

        /**
         * Adds a comparator for the given column appending it to the order by column list.
         *
         * @param columnName the column name to order by
         *
         * @return the comparator builder
         */
        public Builder addColumn(String columnName)
        {
            // Starts ascending with the flag set. A null or empty name throws here.
            comparators.add(new ColumnComparator(columnName));
            return this;
        }

        /**
         * Adds the given comparator to the list.
         *
         * @param comparator the comparator to add
         *
         * @return the comparator builder
         */
        public Builder addComparator(ColumnComparator comparator)
        {
            // Stored as given, so later modifier calls on the builder change this instance.
            comparators.add(comparator);
            return this;
        }

        /**
         * Adds all column references using SQL order by syntax.
         * <p>
         * Only column name references, COLLATE, ASC, and desc are supported for parsing.
         * COLLATE and ASC/DESC expressions are optional.
         * If using COLLATE, only NOCASE, LOCALIZED and BINARY are supported.
         * The order of the COLLATE should be <tt>"$column" COLLATE [^ ]+</tt>.
         * ASC/DESC values can optionally follow the COLLATE value.
         * If no COLLATE is used, the order can come immediately after the column name.
         * </p>
         * <p>
         * Given column names must match the pattern <tt>^[a-zA-Z_@#][a-zA-Z_@#.\d$]*$</tt>
         * </p>
         *
         * @param orderByColumns the order by columns to parse
         *
         * @return the builder
         */
        public Builder addColumns(String orderByColumns)
        {
            // The whole list is parsed before anything is added, so a parse error leaves the
            // builder unchanged.
            comparators.addAll(getParser().parseColumnList(orderByColumns));
            return this;
        }
    }
}
