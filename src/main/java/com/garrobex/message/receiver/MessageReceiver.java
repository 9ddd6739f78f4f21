/*
 * Works the same way as BootReceiver. onReceive does nothing itself and passes the context, the
 * worker class and the unchanged intent to PimBroadcastProcessorBase.enqueueFromIntent for queued
 * handling.
 */
package com.garrobex.message.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.message.service.MessageReceiverProcessorWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * Broadcast receiver that hands received intents to MessageReceiverProcessorWorker.
 */
public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PimBroadcastProcessorBase.enqueueFromIntent(context, MessageReceiverProcessorWorker.class, intent);
    }
}
