/*
 * Wraps a value known up front as an already completed FutureResult: get returns the stored value
 * without waiting, cancel always refuses, setTimeout only rejects a null unit, and addCallback
 * hands the value to the callback through the given executor.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.FutureResult;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/*
 * ImmediateFutureResult class.
 * Implements FutureResult which is already completed.
 */
public class ImmediateFutureResult<T> implements FutureResult<T> {
    private final T value;

    public ImmediateFutureResult(T value) {
        this.value = value;
    }

    @Override
    public void addCallback(final Callback<T> callback, Executor executor) {
        if (callback == null || executor == null) {
            throw new IllegalArgumentException();
        }
        // The callback is not called inline; it runs on whatever thread the executor chooses.
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                callback.onResult(value);
            }
        });
    }

    @Override
    public boolean cancel() {
        return false; //result already available
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void setTimeout(long timeoutDuration, TimeUnit timeoutUnit) {
        if (null == timeoutUnit) {
            throw new IllegalArgumentException("timeunit is "+ (timeoutUnit == null ? null : "invalid"));
        }
        // Nothing to do here
    }
}
