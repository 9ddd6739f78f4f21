package exchange;

import java.util.Date;

/**
 * A recurrence that ends on a date.
 */
public class EndDateRange extends RecurrenceRange {
    private final Date endDate;

    public EndDateRange(Date startDate, Date endDate) {
        super(startDate);
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
