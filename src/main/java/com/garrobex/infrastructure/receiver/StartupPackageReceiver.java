/*
 * Passes every received broadcast to the inherited handlePackageBroadcast and does nothing more.
 */
package com.garrobex.infrastructure.receiver;

import android.content.Context;
import android.content.Intent;

import pim.broadcast.PimPackageReceiver;

public class StartupPackageReceiver extends PimPackageReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        handlePackageBroadcast(context, intent);
    }
}
