package exchange.ews;

/**
 * Contact data shape of ResolveNames; NONE leaves ContactDataShape out.
 */
public enum BasePropertySet2 {
    NONE,
    ID_ONLY,
    DEFAULT,
    ALL_PROPERTIES
}
