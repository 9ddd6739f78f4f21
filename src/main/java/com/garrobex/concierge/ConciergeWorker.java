/*
 * Runs a blocking check of the runtime permissions through the shared ConciergeManager as a
 * WorkManager job. The job finishes once every permission is granted. Otherwise it asks to be run
 * again.
 */
package com.garrobex.concierge;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background worker that checks the BBCI runtime permissions.
 */
public class ConciergeWorker extends Worker {

    private static final String logTag = "ConciergeWorker";

    public ConciergeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d(logTag, String.format("[%s] doWork: Checking runtime permissions", getId()));

        Context context = getApplicationContext();
        ConciergeManager conciergeManager = ConciergeManager.getInstance();
        // Blocks on the synchronous check; doWork already runs off the main thread.
        ConciergePermissionCheckResult permResult = conciergeManager.checkPermissionsSync(context);

        Log.v(logTag, String.format("[%s] doWork: Checked runtime permissions: %b", getId(),
                permResult.getAllGranted()));
        // Returning retry makes WorkManager schedule the job again under its backoff policy, so
        // the check repeats until all permissions are granted.
        return (permResult.getAllGranted()) ? Result.success() : Result.retry();
    }
}
