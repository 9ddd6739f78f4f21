package com.garrobex.email.account.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * The broadcasts of the email domain, queued by DomainEmailBroadcastReceiver,
 * DomainEmailPimBroadcastReceiver and LoginAccountsChangedService: each action, with its data, is
 * handled by EmailBroadcastProcessorService's handling on this worker's thread. A system account
 * change goes to EmailBroadcastProcessorService.onSystemAccountChanged, which holds it while paused
 * until the resume.
 */
public class EmailBroadcastProcessorWorker extends PimBroadcastProcessorBase {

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

    @Override
    public Result doWork() {
        final Result result = super.doWork();
        final String data = getInputData().getString("com.garrobex.pimbase.extra.DATA");
        EmailBroadcastProcessorService.handle(getApplicationContext(), new Intent(
                getInputData().getString("com.garrobex.pimbase.extra.ACTION"), data != null ? Uri.parse(data) : null));
        return result;
    }

    @Override
    protected void onUnknownAction(Data data) {
        final String action = data.getString("com.garrobex.pimbase.extra.ACTION");
        if ("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED".equals(action)
                || "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)) {
            EmailBroadcastProcessorService.onSystemAccountChanged(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
    }

    @Override
    protected void onPause() {
    }
}
