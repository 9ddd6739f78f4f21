/*
 * Logs each broadcast's action and passes the whole intent, with no filtering by action, to the
 * base broadcast processor for EmailBroadcastProcessorWorker.
 */
package com.garrobex.emailservices.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.AppLogger;

import com.garrobex.email.account.service.EmailBroadcastProcessorWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class DomainEmailPimBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String TAG= AppLogger.TAG;
        AppLogger.info(TAG, "DomainEmailBroadcastReceiver received %s", intent.getAction());
        PimBroadcastProcessorBase.enqueueFromIntent(context, EmailBroadcastProcessorWorker.class, intent);
    }
}
