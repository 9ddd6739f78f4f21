/*
 * Runs one content query against one profile and stores the result in arrays shared by every task
 * of an aggregated query. The caller creates the timings, cursors and counter arrays once and
 * gives the same instances to each task. Each task writes only its own slot of cursors, increments
 * counter[0] under the cursors lock, and appends its row count and elapsed time to timings[0]
 * under the timings lock. When a latch is supplied, run() counts it down in a finally block, so a
 * waiting caller is released even if the query throws.
 */
package com.garrobex.profile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Runnable class to handle individual queries in a ThreadPoolExecutor
 */
final class AggregateQueryTask implements Runnable {
    final Context context;
    final Uri uri;
    final String[] projection;
    final String selection;
    final String[] selectionArgs;
    final String sortOrder;
    /**
     * One-element log text that tasks append to; element 0 must start as a non-null string.
     */
    final String[] timings;
    final Cursor[] cursors;
    /**
     * One-element count of stored cursors, which the caller uses to size its packed result.
     */
    final int[] counter;
    private final int index;
    private final ProfileValue profile;
    private final CountDownLatch latch;

    AggregateQueryTask(ProfileValue profile, Context context, Uri uri, String[] projection,
                       String selection, String[] selectionArgs, String sortOrder, String[] timings, Cursor[] cursors, int[] counter) {

        // Single-task path on the calling thread: with no latch and index 0, the cursor lands in
        // cursors[0].
        this(profile, null, 0, context, uri, projection, selection, selectionArgs, sortOrder, timings, cursors, counter);
    }

    AggregateQueryTask(ProfileValue profile, CountDownLatch latch, int index,
                       Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                       String sortOrder, String[] timings, Cursor[] cursors, int[] counter) {

        this.context = context;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.timings = timings;
        this.cursors = cursors;
        this.counter = counter;
        this.profile = profile;
        this.latch = latch;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            long start = SystemClock.uptimeMillis();
            final Cursor cursor = ProfileManager.queryProfile(context, profile, uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                if (Log.isLoggable(ProfileManager.TAG, Log.DEBUG)) {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    synchronized (timings) {
                        if (!timings[0].isEmpty()) {
                            timings[0] += "; ";
                        }
                        timings[0] += cursor.getCount() + " @ " + elapsed + " ms";
                    }
                }
                synchronized (cursors) {
                    // The slot write and the count increment share one lock, so counter[0] equals
                    // the number of filled slots; a null cursor leaves its slot null and
                    // uncounted.
                    cursors[index] = new ProfileCursor(context, cursor, profile);
                    counter[0] += 1;
                }
            }
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }

    }

}
