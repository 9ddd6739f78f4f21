/*
 * Routes incoming broadcasts. The account manager's accounts-changed broadcast is answered by
 * sending the app's own accounts-changed broadcast. Every other action goes to the base broadcast
 * processor, which queues it for EmailBroadcastProcessorWorker.
 */
package com.garrobex.emailservices.service;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.AppLogger;

import com.garrobex.email.account.service.EmailBroadcastProcessorWorker;
import com.garrobex.email.account.service.LoginAccountsChangedService;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class DomainEmailBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String TAG = AppLogger.TAG;
        AppLogger.info(TAG, "DomainEmailBroadcastReceiver received %s", intent.getAction());
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
            LoginAccountsChangedService.sendAccountsChangedBroadcast(context);
        }
        else {
            AppLogger.info(TAG, "DomainEmailBroadcastReceiver received %s", intent.getAction());
            // The whole intent is handed over, so the worker decides what to do with each action.
            PimBroadcastProcessorBase.enqueueFromIntent(context, EmailBroadcastProcessorWorker.class, intent);
        }
    }
}
