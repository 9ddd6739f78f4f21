package com.garrobex.infrastructure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jobs.OneTimeWork;
import jobs.WorkQueue;

import com.garrobex.infrastructure.service.PermissionsGrantedWorker;

public class PermissionsGrantedReceiver extends BroadcastReceiver {
    private static boolean granted;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!granted) {
            WorkQueue.getInstance(context).enqueue(new OneTimeWork.Builder(PermissionsGrantedWorker.class).build());
            granted = true;
        }
    }
}
