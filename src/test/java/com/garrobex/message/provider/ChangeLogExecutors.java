package com.garrobex.message.provider;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The message provider runs its change log on one static worker thread, which outlives a test.
 * A pass an earlier test left waiting (an interceptor answer its finished main looper never
 * delivers) holds that thread, so a later test's messages would never be processed. Tests that
 * read processed messages start from a fresh worker, as a new process would.
 */
public final class ChangeLogExecutors {
    private ChangeLogExecutors() {
    }

    public static void restart() {
        MessageProvider.executor.shutdownNow();
        MessageProvider.executor = MessageProvider.newChangeLogExecutor(new LinkedBlockingQueue<Runnable>(2));
    }

    /**
     * Lets the passes queued so far run to their end, with the main looper running meanwhile, then
     * starts a fresh worker. A test that wrote messages calls it before it ends: a pass still
     * running then reaches the next test's providers after Robolectric has dropped them, and
     * creates them anew on this test's application (its databases) or on none.
     */
    public static void awaitPasses() throws InterruptedException {
        ExecutorService worker = MessageProvider.executor;
        worker.shutdown();
        long end = System.currentTimeMillis() + 30000;
        while (!worker.awaitTermination(10, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("A change-log pass is still running after 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        restart();
    }
}
