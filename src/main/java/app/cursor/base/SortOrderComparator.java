package app.cursor.base;

import android.database.Cursor;

import java.util.Comparator;

/**
 * Base class to compare cursor rows.
 * <p>
 * This abstract class provides a method to explicitly ascending or descending sort order.
 * </p>
 */
public abstract class SortOrderComparator implements Comparator<Cursor>
{
    /**
     * The sort order.
     */
    private int sortOrder;

    /**
     * Constructs a comparator with the given sort order.
     *
     * @param sortOrder the sort order (0=ascending; 1=descending)
     */
    protected SortOrderComparator(int sortOrder)
    {
        // Validated through setSortOrder, so an unknown order fails at construction.
        setSortOrder(sortOrder);
    }

    /**
     * Apply the sort order.  Used internally to enforce the normalized
     * cursor comparison value (-1, 0, 1).
     *
     * @param delta the original, possibly out of range order under integer normalization
     *
     * @return the normalized delta adjusted by sortOrder (1 = descending)
     */
    public int applyOrder(int delta)
    {
        // The sign flips for descending, then the result is clamped. Example: delta 7 descending
        // becomes -7, then -1; delta 0 stays 0.
        return Math.max(-1, Math.min(1, (sortOrder == 1) ? (delta * -1) : delta));
    }

    /**
     * Sets the sort order.
     *
     * @param order the order (0 = ascending; 1 = descending)
     */
    public void setSortOrder(int order)
    {
        if (order != 0 && order != 1) {
            throw new IllegalArgumentException("Unknown sort order");
        }
        sortOrder = order;
    }
}
