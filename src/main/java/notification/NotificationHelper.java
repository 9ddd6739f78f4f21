/*
 * Builds and posts app notifications from a NotificationDetails value with an optional click
 * intent, and shows or cancels messages in the alert stream. notifyForAccount, notifyWithIntent,
 * notifyWithText and notifyWithActions each fill defaults and pass down the chain to
 * postNotification, which builds the PendingIntent and the notification and posts it with the
 * stored NotificationManager.
 */
package notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;

import app.account.setup.AccountHelper;
import common.ForegroundHelper;
import common.PendingIntentFlags;
import resources.AppIcons;

import com.garrobex.alert.AlertMessage;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

public final class NotificationHelper {

    private NotificationManager notificationManager;
    private Context context;

    NotificationHelper(Context context, NotificationManager notificationManager) {
        // Keeps the application context, so the helper holds no reference to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.notificationManager = notificationManager;
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap; that size must be
     * positive, or Bitmap.createBitmap throws.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Cancel the specified alert
     *
     * @param source The AlertSource associated with the alert intended to be cancelled.
     */
    void cancelAlert(AlertMessage.AlertSource source) {
        // A CANCEL-mode alert names only the source whose alert is removed.
        new AlertMessage.Builder()
                .setMode(AlertMessage.AlertMode.CANCEL)
                .setSource(source)
                .build()
                .show(context);
    }

    /**
     * Shows a notification in the alert stream.
     *
     * @param message Message string to be displayed in the device's notification details screen
     *                (e.g. alert tray).
     * @param pinned  Passed to the intent as the "startAsActivity" extra.
     * @param intent  Intent to be invoked when the notification is clicked.
     * @param mode    Indicate the type of alert to be shown.
     * @param source  The AlertSource associated with the alert being shown.
     */
    void showAlert(String message, boolean pinned, Intent intent, AlertMessage.AlertMode mode,
                   AlertMessage.AlertSource source) {
        // Extras and flags are added only when there is an intent; the profile serial number is
        // added only when a current profile exists.
        if (intent != null) {
            intent.putExtra("startAsActivity", pinned);
            ProfileValue profileValue = ProfileManager.getCurrentProfile(context);
            if (profileValue != null) {
                intent.putExtra("targetProfile", profileValue.serialNumber);
            }
            // Needed because the intent can be started from the application context, which has no
            // task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        new AlertMessage.Builder().setMessage(message).setMode(mode).setSource(source).setIntent
                (intent).build()
                .show(context);
    }

    /**
     * No text, so the notification is posted without a tag.
     */
    void notifyWithIntent(int notificationId, Intent intent, NotificationDetails details) {
        notifyWithText(notificationId, null, intent, details);
    }

    void notifyWithText(int notificationId, String text, Intent intent, NotificationDetails details) {
        notifyWithActions(notificationId, text, intent, details, null);
    }

    /**
     * Passes 0 as the picture resource, meaning no large icon.
     */
    void notifyWithActions(int notificationId, String text, Intent intent, NotificationDetails details, NotificationCompat.Action[] actions) {
        postNotification(notificationId, text, intent, details, actions, 0);
    }

    /**
     * The notification id is also the PendingIntent request code, so with FLAG_UPDATE_CURRENT a
     * later post with the same id and intent replaces the earlier intent's extras. Auto-dismiss
     * details use the foreground helper's PendingIntent; otherwise a plain activity PendingIntent
     * is built. details.getText() is passed as the builder's channel id.
     */
    void postNotification(int notificationId, String text, Intent intent, NotificationDetails details, NotificationCompat.Action[] actions, int bigPictureResId) {

        // Set the click intent
        PendingIntent clickIntent = null;
        if (intent != null) {
            if (details.getAutoDismiss()) {
                clickIntent = ForegroundHelper.getForegroundPendingIntent(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                clickIntent =
                        PendingIntent.getActivity(context, notificationId, intent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, details.getText())
                .k(details.getTitle())
                .j(details.getBigText())
                .i(clickIntent)
                .v(AppIcons.SMALL_ICON)
                .A(System.currentTimeMillis())
                .x(details.getSummary())
                .s(details.getAlertEnabled())
                .g(!details.getAlertEnabled())
                .t(true)
                .setStyle(new NotificationCompat.b_2().h(details.getBigText()));

        // 0 means no picture; a missing drawable also leaves the icon unset.
        if (bigPictureResId != 0) {
            Drawable drawable = context.getDrawable(bigPictureResId);
            if (drawable != null) {
                Bitmap b = drawableToBitmap(drawable);
                builder.setLargeIcon(b);
            }
        }

        details.getVibrateEnabled();

        // Add action(s), if any
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.b(action);
            }
        }

        // Post the notification, tagged with the text when there is one
        if (text != null) {
            // A later post with the same tag and id replaces this notification; the same id with
            // another tag posts a separate one.
            notificationManager.notify(text, notificationId, builder.c());
        } else {
            notificationManager.notify(notificationId, builder.c());
        }
    }

    /**
     * The account's channels are added before posting, so the channel named by the details exists
     * when notify runs.
     */
    void notifyForAccount(Account account, int notificationId, Intent intent, NotificationDetails details) {
        AccountHelper.addAccountChannels(context, account);
        notifyWithIntent(notificationId, intent, details);
    }
}
