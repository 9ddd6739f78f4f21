/*
 * One-shot, thread-safe completion holder: a producer calls setResult or setFailure, and consumers
 * either block in get or register callbacks with an executor. One lock guards the done flag,
 * value, failure, pending timeout and callback list, while the latch lets get wait without holding
 * that lock. Completion happens once: it cancels any timeout, stores the outcome, opens the latch
 * and dispatches queued callbacks; callbacks added afterwards are dispatched at once.
 */
package com.garrobex.security.trustmgr.internal;

import android.util.Pair;

import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.FutureResultException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

/**
 * A basic implementation of FutureResult interface.
 * This is used within the library.
 *
 * @param <V>
 */
public class FutureResultImpl<V> implements FutureResult<V> {
  /**
   * One shared thread runs the timeouts of all instances.
   */
  private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(1);

  private final CountDownLatch latch = new CountDownLatch(1);

  private final Lock lock = new ReentrantLock();
  private boolean done;
  private V result;
  private Exception failure;
  private ScheduledFuture<?> timeoutTask;
  private final List<Pair<Callback<V>, Executor>> callbacks = new ArrayList<>();

  
  public FutureResultImpl() {
  }

  private void runIfPending(Runnable r) {
    lock.lock();
    try {
      if (done == false) {
        r.run();
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Only the first completion takes effect; for example setResult(x) then setFailure(e) leaves
   * done true with result x, and every callback sees x. The return value is true either way.
   */
  private boolean complete(Runnable r) {
    lock.lock();
    try {
      if (done == false) {
        Future<?> task = timeoutTask;
        if (task != null) {
          task.cancel(false);
          timeoutTask = null;
        }

        done = true;
        r.run();

        // Opened before dispatch so threads blocked in get can proceed; callbacks are handed to
        // their executors while the lock is still held.
        latch.countDown();
        for (Pair<Callback<V>, Executor> e : callbacks) {
          dispatch(e.first, e.second);
        }

        callbacks.clear();
      }
    }
    finally {
      lock.unlock();
    }

    return true;
  }

  /**
   * Chooses by failure, so a stored failure wins; results arrive through onResult, failures
   * wrapped in FutureResultException.
   */
  private void dispatch(final Callback<V> callback, Executor executor) {
    Runnable r;
    if (failure != null) {
      r = new Runnable() {
        @Override
        public void run() {
          callback.onException(new FutureResultException(failure));
        }
      };
    }
    else {
      r = new Runnable() {
        @Override
        public void run() {
          callback.onResult(result);
        }
      };
    }

    executor.execute(r);
  }

  @Override
  public void addCallback(Callback<V> callback, Executor executor) {
    if (callback == null || executor == null) {
      throw new IllegalArgumentException();
    }

    lock.lock();
    try {
      // Already finished: dispatch right away instead of queueing, so a late callback is not lost.
      if (done) {
        dispatch(callback, executor);
      }
      else {
        callbacks.add(new Pair<Callback<V>, Executor>(callback, executor));
      }
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public boolean cancel() {
    // Cancelling an already finished result changes nothing and reports false.
    if (isDone() == true) {
      return false;
    }

    return setFailure(new Exception("Cancelled"));
  }

  @Override
  @SneakyThrows
  public V get() {
    // Waits without a time limit; taking the lock afterwards makes the fields written under it
    // visible to this thread.
    latch.await();

    lock.lock();
    try {
      if (failure != null) {
        throw new FutureResultException(failure);
      }
      return result;
    }
    finally {
      lock.unlock();
    }
  }

  public boolean isDone() {
    lock.lock();
    try {
      return done;
    }
    finally {
      lock.unlock();
    }
  }

  public void setResult(final V v) {
    complete(new Runnable() {
      @Override
      public void run() {
        result = v;
      }
    });
  }

  public boolean setFailure(final Exception e) {
    return complete(new Runnable() {
      @Override
      public void run() {
        failure = e;
      }
    });
  }

  @Override
  public void setTimeout(final long delay, final TimeUnit unit) {
    if (unit == null) {
      throw new IllegalArgumentException("timeunit is null");
    }
    // Does nothing if already done; if the timer fires first the result fails with
    // TimeoutException, otherwise complete cancels the timer.
    runIfPending(new Runnable() {
      @Override
      public void run() {
        timeoutTask = SCHEDULER.schedule(new Runnable() {
          @Override
          public void run() {
            setFailure(new TimeoutException());
          }
        }, delay, unit);
      }
    });
  }

}
