package exchange.ews;

/**
 * Scope of a folder item sync; NONE leaves SyncScope out.
 */
public enum ItemTraversal {
    NONE,
    NORMAL_ITEMS,
    NORMAL_AND_ASSOCIATED_ITEMS
}
