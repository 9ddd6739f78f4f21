package com.garrobex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.infrastructure.R;

/**
 * The general notification channel (id common_general_channel_id).
 */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    public static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.common_general_channel_id),
                context.getString(R.string.notifications_general_channel_description), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
