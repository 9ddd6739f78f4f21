package com.garrobex.pimbase.idle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import app.common.Logger2;

/**
 * Watches the device idle mode and runs the due doze jobs when doze is no longer in effect.
 */
public class IdleMonitor extends BroadcastReceiver {

    private static final String TAG = "IdleMonitor";

    public static IdleMonitor attach(final Context context) {
        final IdleMonitor monitor = new IdleMonitor();
        final IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED);
        context.registerReceiver(monitor, filter, Context.RECEIVER_NOT_EXPORTED);
        return monitor;
    }

    public static void detach(final Context context, final IdleMonitor monitor) {
        context.unregisterReceiver(monitor);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean inEffect = DozeUtilities.isDozeInEffect(context);
        Logger2.info(TAG, "%s: doze in effect %b", intent.getAction(), inEffect);
        if (!inEffect) {
            DozeJobScheduler.runDueJobs(context);
        }
    }
}
