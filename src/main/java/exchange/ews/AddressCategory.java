package exchange.ews;

/**
 * Identifies a set of well-known address categories of a contact.
 */
public enum AddressCategory {
    BUSINESS,
    HOME,
    OTHER,
    /**
     * NONE is a separate value alongside the three named categories.
     */
    NONE
}
