/*
 * Passes each received intent unchanged to MessageReceiverProcessorWorker through
 * PimBroadcastProcessorBase.enqueueFromIntent; onReceive does no handling of its own.
 */
package com.garrobex.message.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.message.service.MessageReceiverProcessorWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PimBroadcastProcessorBase.enqueueFromIntent(context, MessageReceiverProcessorWorker.class, intent);
    }
}
