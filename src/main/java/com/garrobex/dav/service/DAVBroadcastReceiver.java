package com.garrobex.dav.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received intent to
 * {@link com.garrobex.dav.service.DAVBroadcastProcessorService#processBroadcast(android.content.Context, android.content.Intent)}.
 */
public class DAVBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered intent is passed on whatever its action, so any filtering happens in
        // processBroadcast.
        DAVBroadcastProcessorService.processBroadcast(context, intent);
    }
}
