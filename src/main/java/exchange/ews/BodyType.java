package exchange.ews;

/**
 * Format of an item body: BodyType on the wire.
 */
public enum BodyType {
    BEST,
    HTML,
    TEXT
}
