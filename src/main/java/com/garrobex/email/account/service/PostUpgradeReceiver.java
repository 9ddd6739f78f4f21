/*
 * Receives a broadcast and passes its intent to PimBroadcastProcessorBase, which enqueues
 * PostUpgradeWorker to do the post-upgrade work.
 */
package com.garrobex.email.account.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * BroadcastReceiver that hands the post-upgrade work to {@link PostUpgradeWorker}
 */
public class PostUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PimBroadcastProcessorBase.enqueueFromIntent(context, PostUpgradeWorker.class, intent);
    }
}
