package com.garrobex.account.autosync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

/**
 * Receives the intent from a notification that auto-sync is disabled. If the intent requests auto-sync to be
 * enabled, then it's enabled.
 */
public class AutoSyncNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("AutoSync", "Received intent from auto sync disabled notification");
        // The action is compared case-insensitively, and a null action simply does not match. Any
        // other action is only logged.
        if("com.garrobex.account.autosync.ACTION_ENABLE_AUTOSYNC".equalsIgnoreCase(intent.getAction())) {
            enableMasterAutoSync();
        }
    }

    /**
     * Enables master auto sync.
     */
    private void enableMasterAutoSync() {
        Logger2.info("AutoSync", "User enabled master auto sync from notification");
        // This turns on the device-wide master sync switch, not sync for a single account.
        ContentResolver.setMasterSyncAutomatically(true);
    }
}
