/*
 * Relays any broadcast whose action starts with a fixed policy prefix as a content-change
 * notification on a fixed URI, so observers registered there hear about policy changes.
 */
package com.garrobex.pim.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * This class handles the changes to security policies and notifies content observers in response.
 */
public class PolicyChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "PolicyChangeReceiver";
    private static final String policyActionPrefix =
            "com.garrobex.hybridagent.policy";

    public PolicyChangeReceiver() {

        Log.d(TAG, "PolicyChangeReceiver created");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Null actions are skipped, and the prefix match admits any longer action name, not just
        // the prefix itself.
        if((action != null) && (action.startsWith(policyActionPrefix))) {

            context.getContentResolver().notifyChange(
                    Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed"),
                    null);
        }
    }
}
