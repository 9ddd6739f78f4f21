package app.account.setup;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * This loader releases its results when they are replaced, canceled or reset.
 */
public abstract class ReleasingLoader<T> extends AsyncTaskLoader<T> {

    /**
     * The last delivered result, which stays held until it is replaced or reset.
     */
    private T result;

    public ReleasingLoader(final Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // After reset nobody will take this data, so it is released at once.
        if (isReset()) {
            // A result came in while the loader is reset. We
            // don't need the result.
            if (data != null) {
                releaseResult(data);
            }
            return;
        }
        // The result is stored even when not started, so onStartLoading can deliver it later.
        T oldResult = result;
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The same instance redelivered by onStartLoading must not be released.
        if (oldResult != null && oldResult != result) {
            releaseResult(oldResult);
        }
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);

        if (data != null) {
            releaseResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancel the running load before releasing the held result.
        onStopLoading();

        if (result != null) {
            releaseResult(result);
        }

        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // Reload when the content changed or when nothing is cached.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Frees one result. It is only called with non-null data.
     */
    abstract protected void releaseResult(T data);

}
