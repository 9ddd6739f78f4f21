/*
 * Checks that the social account permissions are held and, if so, queues the received intent as
 * background work for InfrastructureBroadcastWorker rather than acting on it in the receiver.
 */
package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

import com.garrobex.bbsis.service.InfrastructureBroadcastWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import social.SocialAccounts;

public class InfrastructureBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!SocialAccounts.hasRequiredPermissions(context, String.format("InfrastructureBroadcastReceiver action:%s", intent.getAction()))) {
            return;
        }

        Logger2.debug("BBSocial", "Starting InfrastructureBroadcastService worker");
        // Nothing is handled here; the worker's hooks act on the intent later, after this method
        // has returned.
        PimBroadcastProcessorBase.enqueueFromIntent(context, InfrastructureBroadcastWorker.class, intent);
    }
}
