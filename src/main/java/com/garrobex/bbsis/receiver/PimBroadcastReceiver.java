package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

import com.garrobex.bbsis.service.InfrastructureBroadcastWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import social.SocialAccounts;

/**
 * Handle direct intent broadcasts from the Android system.
 */

public class PimBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Same permission gate as InfrastructureBroadcastReceiver. Both receivers enqueue the same
        // worker class, so an action is handled the same way whichever receiver caught it.
        if (!SocialAccounts.hasRequiredPermissions(context, String.format("PimBroadcastReceiver action:%s", intent.getAction()))) {
            return;
        }

        // The rest of the Intent handling is done in a worker, as it could take some time.
        Logger2.debug("BBSocial", "Starting InfrastructureBroadcastService worker");
        PimBroadcastProcessorBase.enqueueFromIntent(context, InfrastructureBroadcastWorker.class, intent);
    }
}
