package com.garrobex.pim.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * This class will handle intents needed to perform PIM upgrades.  This receiver will enqueue jobs which will be
 * executed by the PostUpgradeWorker.
 */
public class PostUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only enqueues the intent; all handling happens later in PostUpgradeWorker.
        PimBroadcastProcessorBase.enqueueFromIntent(context, PostUpgradeWorker.class, intent);
    }
}
