package com.garrobex.infrastructure.receiver;

import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;

import com.garrobex.infrastructure.service.ReceiverRegistrationService;

import pim.broadcast.PimPackageReceiver;

public class StartupBootReceiver extends PimPackageReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        handlePackageBroadcast(context, intent);
        // After boot or an update of this package, the dynamic receivers are registered again.
        NotificationHelper.startForegroundServiceSafely(context, new Intent(context, ReceiverRegistrationService.class));
    }
}
