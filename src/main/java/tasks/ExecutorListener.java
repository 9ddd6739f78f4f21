/*
 * Turns a task-completion callback into an OnCompleteListener call sent through a chosen executor.
 * CompletionNotifier reads the lock and listener through the static accessors.
 */
package tasks;

import java.util.concurrent.Executor;

final class ExecutorListener implements TaskCallback {
    private final Executor executor;
    private final Object lock = new Object();
    private OnCompleteListener listener;

    @Override
    public final void onTaskComplete(Task task) {
        // Only the null check holds the lock; the dispatch runs after the lock is released, and
        // the notifier takes the same lock again when it runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompletionNotifier(this, task));
    }

    public ExecutorListener(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }
    static OnCompleteListener getListener(ExecutorListener orig) {
    	return orig.listener;
    }
    static Object getLock(ExecutorListener orig) {
    	return orig.lock;
    }
}
