package com.garrobex.message.provider;

import java.util.concurrent.LinkedBlockingQueue;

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
}
