/*
 * Forwards every non-null broadcast it receives to TriggerService, reusing the same intent so that
 * its action and extras arrive unchanged.
 */
package com.garrobex.triggeredintent.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import app.common.NotificationHelper;

public class BaseTriggerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = TriggerBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent triggerIntent) {
        if (triggerIntent != null) {
            Logger2.debug(TAG, "Broadcast received: " + triggerIntent.toString());
            // Replacing the component makes the intent explicit for the service, while extras such
            // as the trigger type stay, so TriggerService can route it to a single handler or to
            // all of them.
            triggerIntent.setComponent(new ComponentName(
                    "com.garrobex.infrastructure",
                    TriggerService.class.getName()));
            NotificationHelper.startForegroundServiceSafely(context, triggerIntent);
        } else {
            Logger2.warn(TAG, "Received Broadcast but intent was NULL");
        }
    }
}
