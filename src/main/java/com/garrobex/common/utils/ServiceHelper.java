package com.garrobex.common.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;
import com.garrobex.notification.NotificationChannels;

/**
 * Foreground start and run of the proximity services, through the program's foreground
 * notification.
 */
public final class ServiceHelper {
    private ServiceHelper() {
    }

    /** Makes sure the channel of the foreground notification exists. */
    public static void init(Context context) {
        NotificationChannels.ensureChannels(context);
    }

    public static void ensureForeground(Service service) {
        init(service);
        NotificationHelper.startForegroundNotification(service);
    }

    public static void startService(Context context, Intent intent) {
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }
}
