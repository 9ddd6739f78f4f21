package app.account.setup;

import android.os.AsyncTask;

/**
 * Background task of the account code: runs on the shared thread pool and hands its result to
 * an optional callback on the main thread.
 */
public abstract class TaskRunner<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Receives the result of a task. */
    public interface Callback<Progress, Result> {
        void onResult(Result result);
    }

    private final Callback<Progress, Result> callback;

    protected TaskRunner(Callback<Progress, Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /** Runs the runnable off the calling thread. */
    public static void execute(Runnable task) {
        new RunnableTask(null, task).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
