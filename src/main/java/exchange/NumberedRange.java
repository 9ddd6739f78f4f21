package exchange;

import java.util.Date;

/**
 * A recurrence that ends after a number of occurrences.
 */
public class NumberedRange extends RecurrenceRange {
    private final int count;

    public NumberedRange(Date startDate, int count) {
        super(startDate);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
