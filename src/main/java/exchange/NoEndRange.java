package exchange;

import java.util.Date;

/**
 * A recurrence that never ends.
 */
public class NoEndRange extends RecurrenceRange {
    public NoEndRange(Date startDate) {
        super(startDate);
    }
}
