/*
 * Hands a completed task to the OnCompleteListener held by its ExecutorListener, running on
 * whichever executor that listener dispatched it to.
 */
package tasks;

final class CompletionNotifier implements Runnable {
	final ExecutorListener owner;
	final Task task;

	@Override
    public final void run() {
        // Reads the listener under the owner's lock and skips delivery when it is null.
        synchronized (ExecutorListener.getLock(owner)) {
            if (ExecutorListener.getListener(owner) != null) {
                ExecutorListener.getListener(this.owner).onComplete(task);
            }
        }
    }

	CompletionNotifier(ExecutorListener executorListener, Task task) {
		owner = executorListener;
		this.task = task;
	}
}
