package com.garrobex.email.account.service;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import account.reconcile.AccountReconciler;
import util.PimLog;

import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * The broadcasts of the email domain, queued by DomainEmailBroadcastReceiver,
 * DomainEmailPimBroadcastReceiver and LoginAccountsChangedService: each one reconciles the email
 * accounts with the system accounts and starts the email services. A system account change that
 * arrives while paused waits for the resume.
 */
public class EmailBroadcastProcessorWorker extends PimBroadcastProcessorBase {

    /**
     * Static, so a change deferred by one worker is seen by the worker that handles the resume.
     */
    private static boolean systemAccountChangePending = false;

    public EmailBroadcastProcessorWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Queues the handling of a system account change.
     */
    public static void schedule(Context context) {
        enqueueFromIntent(context, EmailBroadcastProcessorWorker.class,
                new Intent("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED"));
    }

    private static void reconcileAndStartServices(Context context) {
        PimLog.info(PimLog.TAG, "Begin ReconcileAndStartServices");
        AccountReconciler.reconcileAccounts(context);
        EmailServiceUtils.startServices(context);
    }

    @Override
    protected void onBootCompleted() {
        reconcileAndStartServices(getApplicationContext());
    }

    @Override
    protected void onMyPackageReplaced() {
        reconcileAndStartServices(getApplicationContext());
    }

    @Override
    protected void onUnknownAction(Data data) {
        final String action = data.getString("com.garrobex.pimbase.extra.ACTION");
        if ("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED".equals(action)
                || "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)) {
            if (isPaused()) {
                PimLog.info(PimLog.TAG, "skipping onSystemAccountChanged as we are paused.");
                systemAccountChangePending = true;
            } else {
                reconcileAndStartServices(getApplicationContext());
                systemAccountChangePending = false;
            }
        }
    }

    @Override
    protected void onResume() {
        if (systemAccountChangePending) {
            PimLog.info(PimLog.TAG, "onResume, handling the deferred system account change now...");
            reconcileAndStartServices(getApplicationContext());
            systemAccountChangePending = false;
        }
    }

    @Override
    protected void onPause() {
    }
}
