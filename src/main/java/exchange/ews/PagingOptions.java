package exchange.ews;

/**
 * A page of a FindItem search: how many items from which offset.
 */
public class PagingOptions {
    private final int maxEntriesReturned;
    private final int offset;

    public PagingOptions(int maxEntriesReturned, int offset) {
        this.maxEntriesReturned = maxEntriesReturned;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "<IndexedPageItemView MaxEntriesReturned=\"" + maxEntriesReturned + "\" Offset=\"" + offset
                + "\" BasePoint=\"Beginning\"/>";
    }
}
