package exchange.ews;

/**
 * Traversal of a FindItem search.
 */
public enum ItemTraversal2 {
    SHALLOW,
    SOFT_DELETED,
    ASSOCIATED
}
