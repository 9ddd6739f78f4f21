/*
 * Starts LicenseStateMonitorService when the device finishes booting or the resume action arrives.
 * Every other action is logged and otherwise ignored.
 */
package com.garrobex.pimbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.logging.Logger;
import com.garrobex.pimbase.service.LicenseStateMonitorService;

public class LicenseStateMonitorTrigger extends BroadcastReceiver {
    private static final String LOG_TAG = "LMonitorTrigger";

    // Starts the license state monitor service on boot and on PIM resume.
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        Logger.info(LOG_TAG, "Received %s", action);

        // Both case labels fall through to the same start call. Adding another trigger only needs
        // another label, and the action must match the string exactly.
        switch (action)
        {
            case "android.intent.action.BOOT_COMPLETED":
            case "com.garrobex.infrastructure.PIM_RESUME":
                final Intent monitorIntent = new Intent(context, LicenseStateMonitorService.class);
                Logger.info(LOG_TAG, "Starting monitor");
                context.startService(monitorIntent);
            break;
        }

    }
}
