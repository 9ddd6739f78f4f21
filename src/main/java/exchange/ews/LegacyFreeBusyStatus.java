package exchange.ews;

/**
 * EWS LegacyFreeBusyType.
 */
public enum LegacyFreeBusyStatus {
    FREE, TENTATIVE, BUSY, OUT_OF_OFFICE, WORKING_ELSEWHERE, NO_DATA
}
