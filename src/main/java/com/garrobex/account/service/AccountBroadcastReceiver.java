/*
 * Passes each received intent to the shared enqueue helper, naming AccountBroadcastProcessorWorker
 * as the worker class that processes it.
 */
package com.garrobex.account.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class AccountBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PimBroadcastProcessorBase.enqueueFromIntent(context, AccountBroadcastProcessorWorker.class, intent);
    }
}
