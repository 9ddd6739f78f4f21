package exchange.ews;

/**
 * Which parts of a user configuration are read.
 */
public enum DataKind {
    ID,
    DICTIONARY,
    XML_DATA,
    BINARY_DATA,
    ALL
}
