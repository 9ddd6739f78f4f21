package com.garrobex.security;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs a call that waits on work delivered on the main thread (service bindings) beside it. */
public final class MainThread {
    private MainThread() {
    }

    public static <T> T beside(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!task.isDone() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }
}
