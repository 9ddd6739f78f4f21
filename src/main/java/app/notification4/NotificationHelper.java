package app.notification4;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.common.PendingIntentFlags;

import com.garrobex.alert.AlertMessage;
import com.garrobex.email.provider.contract.Account;

/**
 * Posts the email account notifications built from {@link NotificationDetails} on the channel
 * they name, and raises or cancels the matching in-line alerts.
 */
class NotificationHelper {
    private final Context context;
    private final NotificationManager manager;

    NotificationHelper(Context context, NotificationManager manager) {
        this.context = context;
        this.manager = manager;
    }

    private int appIcon() {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.stat_notify_error;
    }

    private NotificationCompat.Builder build(Intent intent, NotificationDetails details, int smallIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, details.getText())
                .setSmallIcon(smallIcon)
                .setContentTitle(details.getTitle())
                .setContentText(details.getSummary())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details.getBigText()))
                .setAutoCancel(details.getAutoDismiss())
                .setOnlyAlertOnce(!details.getAlertEnabled());
        if (details.getAlertEnabled()) {
            builder.setDefaults(details.getVibrateEnabled()
                    ? NotificationCompat.DEFAULT_ALL : NotificationCompat.DEFAULT_SOUND);
        }
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, intent.toUri(0).hashCode(), intent,
                    PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        return builder;
    }

    void notifyForAccount(Account account, int id, Intent intent, NotificationDetails details) {
        manager.notify(id, build(intent, details, appIcon())
                .setSubText(account.getEmailAddress()).build());
    }

    void notifyWithIntent(int id, Intent intent, NotificationDetails details) {
        manager.notify(id, build(intent, details, appIcon()).build());
    }

    void notifyWithText(int id, String tag, Intent intent, NotificationDetails details) {
        manager.notify(tag, id, build(intent, details, appIcon()).build());
    }

    void postNotification(int id, String tag, Intent intent, NotificationDetails details,
            NotificationCompat.Action[] actions, int smallIcon) {
        NotificationCompat.Builder builder = build(intent, details, smallIcon);
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        manager.notify(tag, id, builder.build());
    }

    /**
     * Raises an in-line alert.
     *
     * @param withIcon whether the alert carries the app icon
     */
    void showAlert(String message, boolean withIcon, Intent intent, AlertMessage.AlertMode mode,
            AlertMessage.AlertSource source) {
        AlertMessage.Builder builder = new AlertMessage.Builder(context)
                .setMessage(message).setIntent(intent).setMode(mode).setSource(source);
        if (withIcon) {
            builder.setIconResourceId(appIcon());
        }
        builder.build().show(context);
    }

    void cancelAlert(AlertMessage.AlertSource source) {
        new AlertMessage.Builder(context).setSource(source)
                .setMode(AlertMessage.AlertMode.CANCEL).build().show(context);
    }
}
