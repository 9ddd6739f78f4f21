package exchange.ews;

/**
 * The base set of properties a read returns: BaseShape on the wire.
 */
public enum BasePropertySet {
    ID,
    DEFAULT,
    ALL_PROPERTIES
}
