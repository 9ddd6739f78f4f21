/*
 * Queues task callbacks, then hands each one the completed task in FIFO order, with at most one
 * drain loop running at a time.
 */
package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class PendingCallbacks {
    private Queue pending;
    private boolean draining;
    private final Object lock = new Object();

    public final void enqueue(TaskCallback callback) {
        synchronized (lock) {
            if (pending == null) {
                pending = new ArrayDeque();
            }
            pending.add(callback);
        }
    }

    public final void drain(Task task) {
        synchronized (lock) {
            // A drain call made while another is running returns at once, and the running loop
            // also picks up callbacks enqueued meanwhile.
            if (pending == null || draining) {
                return;
            }
            draining = true;
        }

        while (true) {
            TaskCallback callback;
            synchronized (lock) {
                callback = (TaskCallback) pending.poll();
                if (callback == null) {
                    draining = false;
                    return;
                }
            }
            // Callbacks run outside the lock, so a callback can enqueue more without blocking.
            callback.onTaskComplete(task);
        }
    }

}
