package app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.infrastructure.R;

/**
 * The channel of the runtime permission notification.
 */
public final class NotificationChannels {
    private static final String PERMISSIONS_CHANNEL_ID = "com.garrobex.runtimepermissions";

    public static String getChannelId(Context context) {
        return PERMISSIONS_CHANNEL_ID;
    }

    public static void createChannel(Context context, NotificationManager nm) {
        nm.createNotificationChannel(new NotificationChannel(getChannelId(context),
                context.getString(R.string.runtime_permissions_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
