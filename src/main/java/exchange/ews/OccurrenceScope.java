package exchange.ews;

/**
 * Which task occurrences a delete affects: AffectedTaskOccurrences on the wire.
 */
public enum OccurrenceScope {
    ALL_OCCURRENCES,
    SPECIFIED_OCCURRENCE_ONLY
}
