package app.events;

import java.util.LinkedHashSet;

/**
 * The ids of the most recent items of one event type; the oldest id drops out once the set is full.
 */
public class RecentItemIds {
    private static final int CAPACITY = 10;
    private final LinkedHashSet<Long> ids = new LinkedHashSet<>();

    /** Returns false when the id is already among the recent ones. */
    public synchronized boolean add(long itemId) {
        if (ids.contains(itemId)) {
            return false;
        }
        if (ids.size() >= CAPACITY) {
            ids.remove(ids.iterator().next());
        }
        ids.add(itemId);
        return true;
    }
}
