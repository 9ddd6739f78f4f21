package exchange.ews;

/**
 * Whether a calendar item is a single event, a recurring series' master, or one of its
 * occurrences or exceptions.
 */
public enum CalendarItemType {
    SINGLE,
    OCCURRENCE,
    EXCEPTION,
    RECURRING_MASTER
}
