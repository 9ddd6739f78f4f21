/*
 * Handles any broadcast it receives by first starting ProximityConnectivityMonitor on API 24 and
 * above, then forwarding the broadcast's action and extras to ConnectionService as enqueued work.
 */
package com.garrobex.lbs.proximityservice.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garrobex.lbs.proximityservice.connection.ConnectionService;
import com.garrobex.lbs.proximityservice.connection.ProximityConnectivityMonitor;

public class StartupReceiver extends BroadcastReceiver {
    private static final String TAG = "ProxConnService";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A start refused from the background throws IllegalStateException, which is logged; the
        // broadcast is still forwarded below.
        if (Build.VERSION.SDK_INT >= 24) {
            Log.i(TAG, "Starting ConnectivityManager.NetworkCallback for API24+");
            Intent monitorIntent = new Intent(context, ProximityConnectivityMonitor.class);
            try {
                context.getApplicationContext().startService(monitorIntent);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Connectivity monitor service could not be started from the background", e);
            }
        }

        // The forwarded intent has an empty data Uri and an explicit component; all work shares
        // ConnectionService.JOB_ID.
        Intent serviceIntent = new Intent(intent.getAction(), Uri.EMPTY, context, ConnectionService.class);
        serviceIntent.putExtras(intent);
        ConnectionService.enqueueWork(context, ConnectionService.class, ConnectionService.JOB_ID, serviceIntent);
    }
}
