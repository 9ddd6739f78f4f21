package app.account.setup;

import androidx.annotation.NonNull;

/**
 * The TaskRunner responsible for executing a runnable.
 */
class RunnableTask extends TaskRunner<Void, Void, Void> {
    final Runnable runnable;

    /**
     * Constructs a TaskRunner with the provided TaskRunner.Callback.
     *
     * @param callback The callback.
     * @param runnable The operation to execute.
     */
    RunnableTask(Callback<Void, Void> callback, @NonNull Runnable runnable) {
        super(callback);
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        runnable.run();

        return null;
    }
}
