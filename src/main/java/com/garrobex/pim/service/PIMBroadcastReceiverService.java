/*
 * Moves broadcast handling onto this service's worker thread. startReceiverService wraps the
 * received intent as an extra inside an explicit intent for this service. onHandleIntent checks
 * permissions through ConciergeManager, using a PendingIntent that targets this service, then
 * unwraps the intent and passes it to CPMaintenanceService.handleBroadcast. When permissions are
 * missing, the work is skipped and only logged.
 */
package com.garrobex.pim.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.logging.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.pimbase.service.CPMaintenanceService;

import common.PendingIntentFlags;

public class PIMBroadcastReceiverService extends IntentService {
    private static final String BROADCAST_RECEIVER_ACTION = "broadcast_receiver";

    public PIMBroadcastReceiverService() {
        super(PIMBroadcastReceiverService.class.getName());

        // With redelivery on, the system restarts the service with the pending intent if the
        // process dies during onHandleIntent, so a wrapped broadcast is not dropped.
        setIntentRedelivery(true);
    }

    static void startReceiverService(Context context, Intent intent) {
        if (intent != null) {
            intent.getAction();
        }

        Intent receiverServiceIntent = new Intent(context, PIMBroadcastReceiverService.class);

        receiverServiceIntent.setAction(BROADCAST_RECEIVER_ACTION);

        // The original intent, which may be null, travels under this key; onHandleIntent reads it
        // back from the same key.
        receiverServiceIntent.putExtra(Intent.EXTRA_INTENT, intent);

        context.startService(receiverServiceIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.d(Logger.TAG, "%s, onHandleIntent: intent is null", getClass().getName());
        } else {
            PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntentFlags.adjust(0));

            ConciergeManager api = ConciergeManager.getInstance();

            if (!api.checkPermissionsWithIntent(this, pending, intent).getAllGranted()) {
                Logger.d(Logger.TAG, "%s: Missing runtime permission handling %s", getClass().getName(), intent.getAction());
            } else {
                String action = intent.getAction();

                // Only intents built by startReceiverService carry this action; other intents pass
                // the permission check but are not handled.
                if (BROADCAST_RECEIVER_ACTION.equals(action)) {
                    Intent cmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

                    CPMaintenanceService.handleBroadcast(getBaseContext(), cmIntent);
                }
            }
        }
    }
}
