package exchange;

import java.util.Date;

/**
 * A recurrence whose end is given as text relative to its start.
 */
public class RelativeRange extends RecurrenceRange {
    private final String relativeText;

    public RelativeRange(Date startDate, String relativeText) {
        super(startDate);
        this.relativeText = relativeText;
    }

    public String getRelativeText() {
        return relativeText;
    }
}
