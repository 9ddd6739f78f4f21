/*
 * Produces user-facing snooze text and connectivity prompts. getSnoozeDescription reads a reminder
 * uri from an item's system extras JSON, resolves the reminder and formats a localized description
 * that depends on the reminder type. updateConnectivityNotification maps a system state code to
 * posting or cancelling one of three settings notifications. Each post is paired with a
 * high-priority alert and each cancel with an alert cancel. All three notifications come from one
 * shared builder and differ only in settings action, icon and strings.
 */
package ea;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garrobex.alert.AlertMessage;

import common.PendingIntentFlags;

import java.util.Locale;

import notifications.NotificationChannelUtils;

import org.json.JSONException;
import org.json.JSONObject;

import reminder.Reminder;
import reminder.TimeReminder;

import res.Drawables;
import res.Strings;

final public class SnoozeUtils
{
    private static Notification airplaneModeNotification(Context context) {
        return buildSettingsNotification(context, Settings.ACTION_AIRPLANE_MODE_SETTINGS, Drawables.airplaneModeIcon, Strings.airplaneModeTitle, Strings.airplaneModeMessage);
    }

    private static Notification bluetoothSettingsNotification(Context context) {
        return buildSettingsNotification(context, Settings.ACTION_BLUETOOTH_SETTINGS, Drawables.bluetoothIcon, Strings.bluetoothTitle, Strings.bluetoothMessage);
    }

    /**
     * Build a settings notification
     * @param context The context
     * @param settingsAction The settings action
     * @param iconResId The icon resource ID
     * @param titleResId The title resource ID
     * @param messageResId The message resource ID
     * @return the notification
     */
    private static Notification buildSettingsNotification(Context context, String settingsAction, int iconResId, int titleResId, int messageResId) {
        // The channel is created before the builder uses its id, because on Android versions with
        // notification channels a notification posted to a channel that does not exist is not
        // shown.
        NotificationChannelUtils.createGeneralChannel(context);
        String channelId = context.getString(Strings.notificationChannelId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Auto-cancel is off, so tapping opens the settings screen but leaves the notification
        // posted. All three notifications share request code 0, and their PendingIntents stay
        // distinct only because their settings actions differ.
        builder.
                setSmallIcon(iconResId).
                setContentTitle(context.getResources().getString(titleResId)).
                setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(messageResId))).
                setAutoCancel(false).
                setPriority(NotificationCompat.PRIORITY_HIGH).
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC).
                setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(settingsAction),
                        PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)));

        return builder.build();
    }

    /**
     * Creates a snooze description from a snooze reminder saved in the system extras DB.
     * @param systemExtras a snooze reminder saved in the system extras DB
     * @return the snooze description
     */
    static String getSnoozeDescription(Context context, String systemExtras) {
        // Stays empty in several cases: null or empty extras, unparseable JSON, a missing
        // snooze_uri key, a reminder that does not resolve, or a reminder type other than 102, 103
        // and 104.
        String snoozeDescription = "";
        if (systemExtras != null && !systemExtras.isEmpty()) {

            try {
                JSONObject jsonExtras = new JSONObject(systemExtras);

                // snooze_uri is read from the top level of the object. getString throws
                // JSONException when the key is absent, and the catch below turns that into the
                // empty result.
                Reminder reminder = Reminder.fromUri(context, Uri.parse(jsonExtras.getString("snooze_uri")));

                if (reminder != null) {
                    final Resources res = context.getResources();
                    // Types 102 and 103 insert the reminder's own description into their format
                    // string. Type 104 inserts its formatted trigger time instead.
                    switch (reminder.getType()) {
                        case 102:
                            snoozeDescription = String.format(res.getString(Strings.locationSnoozeDescription), reminder.getDescription());
                            break;
                        case 103:
                            snoozeDescription = String.format(res.getString(Strings.conditionSnoozeDescription), reminder.getDescription());
                            break;
                        case 104:
                            // As in SnoozeScheduleHelper, this cast assumes a type-104 reminder is
                            // a TimeReminder.
                            TimeReminder timeReminder = (TimeReminder)reminder;
                            // The skeleton becomes the best matching pattern for the default
                            // locale, so field order and separators follow the user's locale.
                            // DateFormat.format reads getTime as epoch milliseconds.
                            final String dateTime = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd 'at' hh:mma"), timeReminder.getTime()).toString();
                            snoozeDescription = String.format(res.getString(Strings.timeSnoozeDescription), dateTime);
                            break;
                    }
                }
            } catch (JSONException e) {
                Log.e("SnoozeUtils", "failed to parse system extras", e);
            }
        }

        return snoozeDescription;
    }

    private static Notification wifiNotification(Context context) {
        return buildSettingsNotification(context, Settings.ACTION_WIFI_SETTINGS, Drawables.wifiIcon, Strings.wifiTitle, Strings.wifiMessage);
    }

    /**
     * Cancel the connectivity alert
     * @param context The context
     */
    private static void cancelConnectivityAlert(Context context) {
        // The alert is cancelled by source alone, and every show call uses that same source, so
        // one cancel serves the wifi, bluetooth and airplane mode cases alike.
        new AlertMessage.Builder()
                .setMode(AlertMessage.AlertMode.CANCEL)
                .setSource(AlertMessage.AlertSource.SNOOZE_CONNECTIVITY_REQUIRED)
                .build()
                .show(context);
    }

    /**
     * Show a connectivity alert
     * @param context The context
     * @param alertMode The alert mode
     * @param message The message
     * @param settingsAction The settings action
     */
    private static void showConnectivityAlert(Context context, AlertMessage.AlertMode alertMode, String message, String settingsAction) {
        Intent localIntent = new Intent(settingsAction);
        // NEW_TASK lets the settings activity start from a non-activity context such as a service
        // or receiver.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new AlertMessage.Builder()
                .setMessage(message)
                .setMode(alertMode)
                .setSource(AlertMessage.AlertSource.SNOOZE_CONNECTIVITY_REQUIRED)
                .setIntent(localIntent)
                .build()
                .show(context);
    }

    /**
     * creates appropriate notifications and alerts depending on the specified system state
     * @param context The context
     * @param systemState The system state
     */
    public static void updateConnectivityNotification (Context context, int systemState) {
        // Without a notification manager the method returns before any alert is shown or cancelled
        // as well.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // 454, 455 and 456 are the notification ids for wifi, bluetooth and airplane mode
        switch (systemState) {
            // The codes come in pairs: 54 and 55 show and cancel the wifi prompt, 56 and 57 the
            // bluetooth prompt, and 58 and 59 the airplane mode prompt. Any other value does
            // nothing.
            case 54:
                notificationManager.notify(454, wifiNotification(context));
                showConnectivityAlert(context, AlertMessage.AlertMode.HIGH_PRIORITY, context.getResources().getString(Strings.wifiMessage), Settings.ACTION_WIFI_SETTINGS);
                break;
            case 55:
                // Cancelling any one of these notifications also sends the alert cancel for the
                // shared source, whichever setting raised that alert.
                notificationManager.cancel(454);
                cancelConnectivityAlert(context);
                break;
            case 56:
                notificationManager.notify(455, bluetoothSettingsNotification(context));
                showConnectivityAlert(context, AlertMessage.AlertMode.HIGH_PRIORITY, context.getResources().getString(Strings.bluetoothMessage), Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case 57:
                notificationManager.cancel(455);
                cancelConnectivityAlert(context);
                break;
            case 58:
                notificationManager.notify(456, airplaneModeNotification(context));
                showConnectivityAlert(context, AlertMessage.AlertMode.HIGH_PRIORITY, context.getResources().getString(Strings.airplaneModeMessage), Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                break;
            case 59:
                notificationManager.cancel(456);
                cancelConnectivityAlert(context);
                break;
        }
    }
}
