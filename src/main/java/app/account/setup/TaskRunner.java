package app.account.setup;

import android.os.AsyncTask;

/**
 * Runs short account tasks off the calling thread, on the shared thread pool.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }
}
