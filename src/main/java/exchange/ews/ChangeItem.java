package exchange.ews;

/**
 * A read flag change reported by SyncFolderItems.
 */
public class ChangeItem {
    private final ItemId itemId;
    private final boolean read;

    ChangeItem(ItemId itemId, boolean read) {
        this.itemId = itemId;
        this.read = read;
    }

    public ItemId getItemId() {
        return itemId;
    }

    public boolean isRead() {
        return read;
    }
}
