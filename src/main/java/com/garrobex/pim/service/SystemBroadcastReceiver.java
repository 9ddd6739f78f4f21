package com.garrobex.pim.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import app.common.NotificationHelper;
import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.pimbase.service.CPMaintenanceReceiver;

/**
 * Receives system broadcasts and forwards them to the CPMaintenanceReceiver
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();
        Logger2.info(Logger2.TAG, "SystemBroadcastReceiver received %s", intent.getAction());

        final PendingIntent resultPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntentFlags.compat(0));

        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(appContext, resultPendingIntent, intent).getAllGranted()) {
            // The BroadcastReceiver could be launched when the app does not have the essential and runtime permissions.
            Logger2.warn(Logger2.TAG, "%s: Missing runtime permission handling %s", getClass().getName(), intent.getAction());
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After a package update, start the content observer service again
            final Intent service = new Intent();
            service.setClassName("com.garrobex.infrastructure",
                    "com.garrobex.pim.providers.ContentObserverService");
            NotificationHelper.startForegroundServiceSafely(context, service);
        }

        CPMaintenanceReceiver.handleSystemBroadcast(appContext, intent);
    }

}
