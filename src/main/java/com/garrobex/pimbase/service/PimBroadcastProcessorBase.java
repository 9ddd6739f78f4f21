package com.garrobex.pimbase.service;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.Logger2;

import com.garrobex.concierge.ConciergeWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Worker that dispatches the action of a broadcast intent to the matching callback. It is enqueued
 * to run after the ConciergeWorker, so any number of subclasses can do work triggered by a single
 * broadcast intent.
 */
public abstract class PimBroadcastProcessorBase extends Worker {

    public static final String TAG = PimBroadcastProcessorBase.class.getSimpleName();

    /**
     * False initially; set to true by PIM_PAUSE and to false by PIM_RESUME.
     */
    private static volatile boolean paused = false;

    /**
     * Initialises Logger2 before any callback runs, so subclasses can log without other setup.
     */
    public PimBroadcastProcessorBase(Context ctx, WorkerParameters wp) {
        super(ctx, wp);

        Logger2.init(ctx);
    }

    /**
     * Enqueue the worker request work to run after the ConciergeWorker - which is responsible
     * for performing the runtime permission checks.
     *
     * @param context:         The caller's context which will use the resources of the application this work is being done on
     *                         behalf of.
     * @param workerClass:     The worker class to enqueue into Worker Manager.
     * @param intent:          The broadcast intent whose contents become the worker's input data.
     * @return:                The operation.
     */
    public static Operation enqueueFromIntent(Context context, Class workerClass, Intent intent) {
        // The concierge request carries no input data; only pimWorkRequest carries the intent
        // contents.
        OneTimeWorkRequest conciergeWorkRequest = new OneTimeWorkRequest.Builder(ConciergeWorker.class).build();
        OneTimeWorkRequest pimWorkRequest = new OneTimeWorkRequest.Builder(workerClass).setInputData(buildInputData(intent).build()).build();

        Log.d(TAG, String.format("enqueueFromIntent: action=%s, class=%s", intent.getAction(),
                workerClass.getSimpleName()));
        Log.v(TAG, "ConciergeWorker: " + conciergeWorkRequest.getId());
        Log.v(TAG, String.format("%s: %s", workerClass.getSimpleName(),
                pimWorkRequest.getId()));
        // Every caller passes the same chain name and ExistingWorkPolicy.APPEND, so all requests enqueued here
        // share one named chain.
        return WorkManager.getInstance(context)
                .beginUniqueWork("concierge_check_runtime_premissions", ExistingWorkPolicy.APPEND, conciergeWorkRequest)
                .then(pimWorkRequest).enqueue();
    }

    /**
     * method exists for the ui components to check if the pim is in paused state.
     * @return : pause state.
     */
    public static boolean isPaused(){
        // Reflects only the PIM_PAUSE and PIM_RESUME actions handled in this process. As a static
        // field it isn't shared across processes and is false again after a process restart.
        return paused;
    }

    /**
     * @param intent: Intent from a broadcast receiver for processing.
     * @return: Data to be used for the worker to access the results of the broadcast in the form of intent extras.
     */
    public static Data.Builder buildInputData(Intent intent) {
        Data.Builder builder = new Data.Builder();
        // These keys must match the ones read back in doWork() and by subclasses in onUnknownAction.
        builder.putString("com.garrobex.pimbase.extra.ACTION", intent.getAction());
        builder.putString("com.garrobex.pimbase.extra.DATA", intent.getDataString());
        builder.putString("com.garrobex.pimbase.extra.PACKAGE_NAME", intent.getPackage());
        builder.putString("com.garrobex.pimbase.extra.TYPE", intent.getType());
        BaseBundle extras = intent.getExtras();
        if (null != extras) {
            // A one-entry map is reused for each key so every extra is added on its own. An
            // unsupported value then drops only that key, not the rest.
            Map<String, Object> kvp = new HashMap<String, Object>(1);
            for (String key : extras.keySet()) {
                try {
                    kvp.clear();
                    kvp.put(key, extras.get(key));
                    builder.putAll(kvp);
                }
                catch (IllegalArgumentException iae) {
                    // this is thrown when passing unsupported data types as extras
                    // we can safely ignore here
                    Logger2.warning(TAG, "Ignoring unsupported worker extra: " + iae.getMessage());
                }
            }
        }
        return builder;
    }

    /**
     * Dispatches the action from the input data to the matching callback.
     */
    @Override
    public Result doWork() {
        // Same key that buildInputData writes.
        String action = getInputData().getString("com.garrobex.pimbase.extra.ACTION");
        Log.d(TAG, String.format("[%s] doWork(): action=%s", getId(), action));

        // The input data must carry an action, because a switch on a null String throws
        // NullPointerException.
        switch (action) {
            case "com.garrobex.infrastructure.PIM_PAUSE":
                // The flag is set before the callback, so isPaused already reports true while
                // onPause runs.
                paused = true;
                onPause();
                break;
            case "com.garrobex.infrastructure.PIM_RESUME":
                paused = false;
                onResume();
                break;
            case "com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS":
                onAccountsStarting();
                break;
            case "com.garrobex.infrastructure.PIM_UPGRADE_STARTING":
                onUpgradeStarting();
                break;
            case "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE":
                onUpgradeComplete();
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                onLocaleChanged();
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                onBootCompleted();
                break;
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                onMyPackageReplaced();
                break;
            case "com.garrobex.infrastructure.PIM_STARTING":
                onPimStarting();
                break;


            default:
                // Receives the whole input data so subclasses can read the data, type, package and
                // extras of unlisted actions.
                onUnknownAction(getInputData());
                break;
        }
        // The same result is returned for every action, known or unknown.
        return Result.success();
    }

    /**
     * ACTION_UPGRADE_STARTING
     */
    protected void onUpgradeStarting() {
    }

    /**
     * ACTION_UPGRADE_COMPLETE
     */
    protected void onUpgradeComplete() {
    }

    /**
     * ACTION_ACCOUNTS_STARTING
     */
    protected void onAccountsStarting() {
    }

    /**
     * Indicates the package which received the broadcast is being reinstalled. This broadcast is only sent to the
     * affected package.
     */
    protected void onMyPackageReplaced() {
    }

    /**
     * Sent by the system once the device has completed the boot process. Listening for this event allows apps to
     * reschedule or restart activities which were in place prior to the reboot.
     */
    protected void onBootCompleted() {
    }

    /**
     * ACTION_LOCALE_CHANGED
     */
    protected void onLocaleChanged() {
    }

    /**
     * ACTION_PIM_STARTING
     */
    protected void onPimStarting() {
    }

    /**
     * ACTION_PAUSE
     */
    abstract protected void onPause();

    /**
     * ACTION_RESUME
     */
    abstract protected void onResume();

    abstract protected void onUnknownAction(Data workerData);

}
