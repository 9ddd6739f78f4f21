package com.garrobex.pimbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * IntentService base of the PIM broadcast processors. Each intent is handled on the worker thread:
 * the PIM lifecycle actions go to their callbacks, and every intent, these included, then goes to
 * the intent callbacks. A subclass overrides the callbacks it needs; each event has several
 * callback names and all of them are called.
 */
public abstract class PimBaseService extends IntentService {

    private static final String TAG = "PimBaseService";

    /**
     * False initially; set to true by PIM_PAUSE and to false by PIM_RESUME.
     */
    private static volatile boolean paused = false;

    public PimBaseService(Class classObject) {
        // The worker thread is named after the concrete subclass.
        super(classObject.getSimpleName());
    }

    /**
     * @return true between a PIM_PAUSE and the next PIM_RESUME handled in this process.
     */
    public static boolean isPaused() {
        return paused;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes null after a restart of the process.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Log.d(TAG, getClass().getSimpleName() + " handles " + action);

        if (action != null) {
            switch (action) {
                case "com.garrobex.infrastructure.PIM_PAUSE":
                    paused = true;
                    onHandlePimPause();
                    onPimPause();
                    onHandlePimPaused();
                    break;
                case "com.garrobex.infrastructure.PIM_RESUME":
                    paused = false;
                    onHandlePimResume();
                    onPimResume();
                    onHandlePimResumed();
                    onHandlePimResume2();
                    break;
                case "com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS":
                    onHandleStartingAccounts();
                    onHandlePimStartingAccounts();
                    onHandleAccountsStarting();
                    break;
                case "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE":
                    onPimUpgradeComplete();
                    onHandlePimUpgradeComplete();
                    onHandlePimUpgradeComplete2();
                    onHandlePostUpgrade();
                    break;
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    onApplicationUpgraded();
                    onHandleUpgrade();
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    onDeviceBootCompleted();
                    onHandleBootCompleted();
                    break;
                case Intent.ACTION_LOCALE_CHANGED:
                    onLocaleChanged();
                    onHandleLocaleChanged();
                    break;
                default:
                    break;
            }
        }

        onHandlePimIntent(intent);
        handleIntent(intent);
        onHandlePimReceived(intent);
        onHandleIntentImpl(intent);
    }

    /**
     * Every handled intent, after the callback of its PIM action if it has one.
     */
    protected void onHandlePimIntent(Intent intent) {
    }

    protected void handleIntent(Intent intent) {
    }

    protected void onHandlePimReceived(Intent intent) {
    }

    protected void onHandleIntentImpl(Intent intent) {
    }

    /**
     * PIM_PAUSE
     */
    protected void onHandlePimPause() {
    }

    protected void onPimPause() {
    }

    protected void onHandlePimPaused() {
    }

    /**
     * PIM_RESUME
     */
    protected void onHandlePimResume() {
    }

    protected void onPimResume() {
    }

    protected void onHandlePimResumed() {
    }

    protected void onHandlePimResume2() {
    }

    /**
     * ACTION_STARTING_ACCOUNTS
     */
    protected void onHandleStartingAccounts() {
    }

    protected void onHandlePimStartingAccounts() {
    }

    protected void onHandleAccountsStarting() {
    }

    /**
     * No broadcast of the program stops the accounts, so nothing calls this.
     */
    protected void onHandleAccountsStopping() {
    }

    /**
     * PIM_UPGRADE_COMPLETE
     */
    protected void onPimUpgradeComplete() {
    }

    protected void onHandlePimUpgradeComplete() {
    }

    protected void onHandlePimUpgradeComplete2() {
    }

    protected void onHandlePostUpgrade() {
    }

    /**
     * ACTION_MY_PACKAGE_REPLACED
     */
    protected void onApplicationUpgraded() {
    }

    protected void onHandleUpgrade() {
    }

    /**
     * ACTION_BOOT_COMPLETED
     */
    protected void onDeviceBootCompleted() {
    }

    protected void onHandleBootCompleted() {
    }

    /**
     * ACTION_LOCALE_CHANGED
     */
    protected void onLocaleChanged() {
    }

    protected void onHandleLocaleChanged() {
    }
}
