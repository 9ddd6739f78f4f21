package exchange.ews;

/**
 * Formats a ConvertId request can ask for.
 */
public enum ItemIdFormat {
    ENTRY_ID,
    EWS_ID,
    EWS_LEGACY_ID,
    HEX_ENTRY_ID,
    OWA_ID,
    STORE_ID
}
