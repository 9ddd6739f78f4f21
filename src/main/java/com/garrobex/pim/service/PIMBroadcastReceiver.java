/*
 * Receives system broadcasts, checks the app's runtime permissions for the incoming intent, and
 * forwards it to CPMaintenanceReceiver only when every permission is granted.
 */
package com.garrobex.pim.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.pimbase.service.CPMaintenanceReceiver;

public class PIMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();

        Logger2.info(Logger2.TAG, "PIMBroadcastReceiver received %s", intent.getAction());

        // The incoming intent is wrapped as a broadcast PendingIntent with request code 0 and is
        // handed to the permission check along with the intent itself.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntentFlags.adjust(0));
        if(!ConciergeManager.getInstance().checkPermissionsWithIntent(appContext, pendingIntent, intent).getAllGranted()) {
            Logger2.warn(Logger2.TAG, "%s: Missing runtime permission handling %s",
                    this.getClass().getName(), intent.getAction());
            // With any permission missing, the broadcast is logged and dropped without maintenance
            // handling.
            return;
        }

        CPMaintenanceReceiver.handleSystemBroadcast(appContext, intent);
    }
}
