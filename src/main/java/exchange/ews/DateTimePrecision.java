package exchange.ews;

/**
 * Precision of dates in responses; NONE leaves the header out.
 */
public enum DateTimePrecision {
    NONE,
    SECONDS,
    MILLISECONDS
}
