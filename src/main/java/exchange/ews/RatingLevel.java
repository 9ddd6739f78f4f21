package exchange.ews;

/**
 * Represents levels of contact rating.
 */
public enum RatingLevel {
    EXCELLENT,
    GOOD,
    FAIR,
    POOR,
    /**
     * NONE comes last, after the ratings ordered best to worst.
     */
    NONE
}
