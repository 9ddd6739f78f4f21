package app.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Helper to send sync type actions to BbmSync Service.
 */
public final class BbmSyncRequester {

    /**
     * Requests a forced re-registration.
     */
    public static void requestForceReregister(Context context) {
        sendSyncAction(context, "force-reregister");
    }

    /**
     * Request a package check.
     */
    public static void requestPackageCheck(Context context) {
        sendSyncAction(context, "package-check");
    }

    /**
     * Send any arbitrary sync type action to bbmesyncservice.
     *
     * @param context Context to send intent
     * @param action Action to send
     */
    public static void requestSync(Context context, String action) {
        sendSyncAction(context, action);
    }

    /**
     * Request a full sync.
     */
    public static void requestSyncAll(Context context) {
        sendSyncAction(context, "sync-all");
    }

    /**
     * Every action is sent to one fixed service component. Failures are only logged, so callers
     * never learn whether the request was delivered.
     */
    private static void sendSyncAction(Context context, String action) {
        try {
            AppLogger.debug(AppLogger.TAG, "Sync BBMe action:%s", action);

            Intent intent = new Intent();
            intent.setAction(action);
            // An explicit component routes the intent to this service only, whatever the action
            // string.
            intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.bbm.BbmSyncService"));
            ServiceStarter.start(context, intent);

        } catch (Exception ex) {
            AppLogger.error(AppLogger.TAG, ex, "Unable to request BBMe sync action:%s", action);
        }
    }
}
