package ews.sync;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.PriorityQueue;

/**
 * The account's pending work, lowest type first (a wait item, type -1, runs before the item it
 * delays; configuration, 10, before the folder hierarchy, 30, before folder work), items of one
 * type in order of arrival. An item is requeued at most until its third attempt.
 */
final class WorkQueue {
    static final int MAX_ATTEMPTS = 3;

    private final PriorityQueue<WorkItem> queue = new PriorityQueue<>(16, (lhs, rhs) -> lhs.type != rhs.type
            ? Integer.compare(lhs.type, rhs.type) : Long.compare(lhs.sequence, rhs.sequence));
    private long nextSequence;

    synchronized void add(WorkItem item) {
        item.sequence = nextSequence++;
        queue.add(item);
    }

    void enqueue(int type, Bundle extras) {
        add(new WorkItem(type, extras));
    }

    /**
     * Queues the item for another attempt. Returns false, queuing nothing, once it has had its
     * last attempt.
     */
    boolean requeue(WorkItem item) {
        if (item.attempts >= MAX_ATTEMPTS) {
            return false;
        }
        item.prepareRetry();
        add(item);
        return true;
    }

    synchronized WorkItem poll() {
        return queue.poll();
    }

    synchronized int size() {
        return queue.size();
    }

    synchronized void clear() {
        queue.clear();
    }

    synchronized Collection<WorkItem> snapshot() {
        return new ArrayList<>(queue);
    }

    @Override
    public synchronized String toString() {
        return snapshot().toString();
    }
}
