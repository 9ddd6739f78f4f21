/*
 * Starts a service described by an Intent wrapped in the EXTRA_INTENT extra of the received
 * broadcast. Targets in other packages, or with no component but an explicit package, go straight
 * to startService. Targets in com.garrobex.infrastructure first have some service class names
 * rewritten to intent-service classes, and are then started through
 * NotificationHelper.startForegroundServiceSafely.
 */
package com.garrobex.infrastructure.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import common.AppLogger;
import app.common.NotificationHelper;

public class StartServiceReceiver extends BroadcastReceiver {
    /**
     * The email names are tried first, so at most one remap applies, and an unmatched component is
     * left as it is.
     */
    private static void remapServiceComponent(Intent intent) {
        if (remapEmailService(intent)) {
            AppLogger.debug("StartSvcRcvr", "Remapping EmailMessagingService to EmailIntentService");
        } else if (remapPimFolderService(intent)) {
            AppLogger.debug("StartSvcRcvr", "Remapping PIMFolderService to PIMFolderIntentService");
        }
    }

    private static boolean remapEmailService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Both EmailMessagingService and EmailMessagingServiceInternal map to EmailIntentService,
        // and a null component never matches.
        if (component == null || (!"com.garrobex.email.service.EmailMessagingService".equals(component.getClassName()) && !"com.garrobex.email.service.EmailMessagingServiceInternal".equals(component.getClassName()))) {
            return false;
        }
        // The package is fixed, so
        // com.garrobex.infrastructure/com.garrobex.email.service.EmailMessagingServiceInternal
        // becomes com.garrobex.infrastructure/com.garrobex.email.service.EmailIntentService.
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        return true;
    }

    private static boolean remapPimFolderService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !"com.garrobex.pim.service.PIMFolderService".equals(component.getClassName())) {
            return false;
        }
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.service.PIMFolderIntentService"));
        return true;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Intent intent2 = null;
            // Falls through to the warning below when there are no extras, no EXTRA_INTENT key, or
            // a null value under that key.
            if (!(intent.getExtras() == null || !intent.getExtras().containsKey("android.intent.extra.INTENT") || (intent2 = (Intent) intent.getExtras().get("android.intent.extra.INTENT")) == null)) {
                AppLogger.debug("StartSvcRcvr", "Received startService broadcast for component: %s", intent2.getComponent());
                ComponentName component = intent2.getComponent();
                if (component == null || !"com.garrobex.infrastructure".equals(component.getPackageName())) {
                    AppLogger.info("StartSvcRcvr", "startService for component:%s", component);
                    // An intent with neither a component nor a package is implicit, and the
                    // platform refuses such intents for services, so it is logged and dropped.
                    if (component == null && intent2.getPackage() == null) {
                        AppLogger.warn("StartSvcRcvr", "Unable to start service for implicit intent %s", intent2);
                        return;
                    }
                    context.startService(intent2);
                    return;
                }
                // Only targets in this package are remapped and started as foreground services.
                remapServiceComponent(intent2);
                NotificationHelper.startForegroundServiceSafely(context, intent2);
                return;
            }
        }
        AppLogger.warn("StartSvcRcvr", "Unable to start service for invalid intent %s", intent);
    }
}
