package exchange.ews;

/**
 * How deleted items or folders are removed: DeleteType on the wire.
 */
public enum DeleteMode {
    HARD_DELETE,
    SOFT_DELETE,
    MOVE_TO_DELETED_ITEMS
}
