/*
 * Enqueues one PermissionsGrantedWorker run through WorkManager for the first broadcast this
 * process receives, and ignores later broadcasts.
 */
package com.garrobex.infrastructure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garrobex.infrastructure.service.PermissionsGrantedWorker;

public class PermissionsGrantedReceiver extends BroadcastReceiver {
    /**
     * Static, so the guard lasts only for the process; after a restart, the next broadcast
     * enqueues again.
     */
    private static boolean granted;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!granted) {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(PermissionsGrantedWorker.class).build());
            granted = true;
        }
    }
}
