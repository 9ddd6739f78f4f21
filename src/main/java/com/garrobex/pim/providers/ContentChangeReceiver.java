/*
 * Notifies content observers on two content URIs when either of two specific broadcasts arrives,
 * but only after a permission check passes. The incoming intent is wrapped in a PendingIntent and
 * handed with the intent to ConciergeManager. When not every permission is granted, nothing is
 * notified and a warning is logged.
 */
package com.garrobex.pim.providers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;

import common.PendingIntentFlags;

public class ContentChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ContentChangeReceiver";

    // Broadcast when the cross-profile state changes.
    private static final String CROSS_PROFILE_STATE_CHANGED_ACTION = "com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED";

    // Broadcast when the PIM upgrade has completed.
    private static final String PIM_UPGRADE_COMPLETE_ACTION = "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE";

    public ContentChangeReceiver() {
        Log.d(TAG, "ContentChangeReceiver created");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Making the intent explicit to this class means the PendingIntent built from it targets
        // this receiver rather than an open broadcast.
        intent.setClass(context, this.getClass());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.adjust(0));
        ConciergeManager conciergeAPI = ConciergeManager.getInstance();
        if (conciergeAPI.checkPermissionsWithIntent(context, pending, intent).getAllGranted()) {
            String action = intent.getAction();
            // Any other action, or a null one, is ignored even when every permission is granted.
            if ((action != null) && (action.equals(CROSS_PROFILE_STATE_CHANGED_ACTION) || action.equals(PIM_UPGRADE_COMPLETE_ACTION))) {
                ContentResolver resolver = context.getContentResolver();
                // A null observer argument means no registered observer is left out of the
                // notification; both URIs are notified in this order on every matching broadcast.
                resolver.notifyChange(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), null);

                // Signal a policy change.
                resolver.notifyChange(Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed"), null);
            }
        } else {
            Log.w(TAG, "missing BBCI essential permissions, skipping");
        }
    }
}
