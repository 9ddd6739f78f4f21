package com.garrobex.security.trustmgr;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Represents a result that becomes available asynchronously.
 * <p>
 * Callbacks are delivered through a supplied Executor.
 *
 * @param <VALUE> result type.
 */
public interface FutureResult<VALUE> {

    /**
     * Callback to receive result of a FutureResult via callback mechanism.
     *
     * @param <VALUE> result type.
     */
    interface Callback<VALUE> {

        /**
         * Called with the result value of a FutureResult.
         */
        void onResult(VALUE result);

        /**
         * Called when the FutureResult operation failed.
         */
        void onException(FutureResultException e);
    }

    /**
     * Adds a callback that is run on the given executor.
     */
    void addCallback(Callback<VALUE> callback, Executor executor);

    /**
     * Set the timeout of this future.
     *
     * @param value The value of the timeout.
     * @param unit The timeout value unit.
     */
    void setTimeout(long value, TimeUnit unit);

    /**
     * Cancels this ongoing result if possible.
     *
     * @return false if cannot be cancelled.
     */
    boolean cancel();

    /**
     * Fetch the result value.
     *
     * @return A value representing the result.
     */
    VALUE get() throws InterruptedException, FutureResultException;
}
