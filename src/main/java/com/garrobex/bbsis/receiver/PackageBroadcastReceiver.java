/*
 * Drops package broadcasts for packages the provider registry does not support and re-sends the
 * rest to a fixed service component in the infrastructure package, started as a foreground
 * service.
 */
package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;

import com.garrobex.bbsis.service.PackageBroadcastService;

import social.ProviderRegistry;

public class PackageBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String packageName = PackageBroadcastService.getPackageNameFromIntent(intent);
        if (!ProviderRegistry.isPackageSupported(packageName, context, "PackageBroadcastReceiver.onReceive")) {
            return;
        }

        // Forward the intent to the infrastructure service
        Intent forwarded = intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.bbsis.service.PackageBroadcastService"));
        // setComponent changes the received intent itself and returns it, so forwarded and intent
        // are the same object.
        NotificationHelper.startForegroundServiceSafely(context, forwarded);
    }
}
