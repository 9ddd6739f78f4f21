/*
 * Turns the asynchronous add and cancel calls of ProximityHandler into blocking calls that return
 * a result code. Each request wraps the handler call in a one-shot ProximityFutureResult. That
 * object hands itself to a single shared worker thread, then waits on a latch until the handler
 * reports success (0) or an error code. The handler is created lazily and kept for later calls,
 * and cleanup stops the worker thread and waits for it to end.
 */
package com.garrobex.triggeredintent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

import com.garrobex.lbs.proximity.ProximityCallback;
import com.garrobex.lbs.proximity.ProximityHandler;
import com.garrobex.triggeredintent.service.TriggerService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Handle adding and cancelling a proximity trigger.
 */
public class ProximityTriggerHandler implements TriggerService.TriggerHandler {
    private Executor mFutureExecutor = new Executor();//used to run ProximityFutureResult operations

    /**
     * Interface for {@link Future} results.  This name is not related at all
     * to the {@link Future} class, it just handles what it has to in
     * order for {@link ProximityHandler} to callback asynchronously.
     */
    abstract class ProximityFutureResult implements ProximityCallback, Runnable {
        /**
         * Starts at 3 and is overwritten with 0 by onSuccess, with the given code by onError, or
         * with 4 by an interrupted wait.
         */
        private int mResult = 3;//init result to error
        /**
         * A count of one means the first callback releases the waiting caller; later callbacks
         * only overwrite mResult.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);

        private ProximityFutureResult() {
        }

        @Override
        public final void onSuccess() {
            mResult = 0;
            mLatch.countDown();
        }

        @Override
        public final void onError(int errorcode) {
            mResult = errorcode;
            mLatch.countDown();
        }

        /**
         * Queues this object's run on the worker thread, which starts the handler call, then
         * blocks the calling thread until a callback counts the latch down; if the handler never
         * calls onSuccess or onError, the caller keeps waiting.
         */
        public final int waitForResult() {
            mFutureExecutor.execute(this);
            try {
                mLatch.await();
            }
            catch (InterruptedException e) {
                mResult = 4;
            }
            return mResult;
        }
    };
    private ProximityHandler mHandler;
    @Override
    public int handleNewTrigger(Context context, SimpleIntent intent, List<Uri> entities, PersistableBundle extras) {
        ProximityTriggeredIntent proxyIntent = new ProximityTriggeredIntent(intent, entities, extras);
        final ProximityHandler handler = getHandler(context);
        // The anonymous subclass supplies run, so the handler call happens on the worker thread
        // while this thread waits in waitForResult.
        ProximityFutureResult callback = new ProximityFutureResult() {
            @Override
            public void run() {
                handler.addTrigger(proxyIntent, this);
            }
        };
        return callback.waitForResult();
    }

    @Override
    public int handleCancelTrigger(Context context, final SimpleIntent intent, final List<Uri> entities, PersistableBundle extras) {
        final ProximityHandler handler = getHandler(context);
        ProximityFutureResult callback = new ProximityFutureResult() {
            @Override
            public void run() {
                handler.cancelTrigger(intent, entities, this);
            }
        };
        return callback.waitForResult();
    }

    @Override
    public int handleIntent(final Context context, Intent intent) {
        return 0;
    }

    @Override
    public void cleanup() {
        // Stop has to come before join, because the worker loop exits only once mStop is set and
        // the thread is woken.
        mFutureExecutor.stop();
        mFutureExecutor.join();
    }

    /**
     * Keeps the first handler for all later calls, so a context passed later is not used to build
     * a new one.
     */
    private ProximityHandler getHandler(Context context) {
        if (mHandler == null) {
            mHandler = new ProximityHandler(context);
        }
        return mHandler;
    }

    /**
     * One thread, started at construction, runs targets one at a time; execute and stop store
     * their value and call notifyAll to wake the thread, which waits between targets.
     */
    final static class Executor implements Runnable {
        private Thread mRunner;
        private boolean mStop;
        private Runnable mTarget;

        Executor() {
            mRunner = new Thread(this);
            mStop = false;
            mRunner.start();
        }

        synchronized void execute(Runnable target) {
            mTarget = target;
            notifyAll();
        }

        void join() {
            try {
                mRunner.join();
            }
            catch (InterruptedException e) {
            }
        }

        synchronized void stop() {
            mStop = true;
            notifyAll();
        }

        @Override
        public synchronized void run() {
            // The monitor is held while a target runs and is released only inside wait, so execute
            // and stop block until the current target finishes.
            while (!mStop) {
                if (mTarget != null) {
                    mTarget.run();
                    // Clearing the target after running it stops the loop from running the same
                    // request again on the next wake-up.
                    mTarget = null;
                }
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
}
