package exchange;

import java.util.Date;

/**
 * Where a recurrence starts and how it ends.
 */
public abstract class RecurrenceRange {
    private final Date startDate;

    RecurrenceRange(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }
}
