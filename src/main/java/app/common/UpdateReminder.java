/*
 * Checks whether helper apps in fixed packages expose particular intent actions, and can post a
 * rate-limited notification asking the user to install or update one from the store. Each check
 * resolves an activity for its action in the target package and stores the answer in a static
 * flag. A true answer is cached for the process, while false leaves the flag unset, so the next
 * call resolves again. Only profileIntentSenderSupported posts a reminder, and only when the
 * lookup fails and DeviceIds.isPlainAndroid() returns true.
 */
package app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import app.device2.DeviceIds;
import app.device2.ImageResourceIds;
import app.device2.StringResourceIds;

public final class UpdateReminder {
  /**
   * Positive-only caches, one per check; once set to true they never go back to false.
   */
  private static boolean syncSupported = false;
  private static boolean hubVersionedSupported = false;
  private static boolean profileSupported = false;

  public static boolean profileIntentSenderSupported(Context context) {
    if (!UpdateReminder.syncSupported) {
      Intent intent = new Intent("com.garrobex.intent.action.ACTION_SUPPORTS_CATEGORY_SYNC");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setPackage("com.garrobex.infrastructure");
      // resolveActivity returns null when no activity in the target package handles the action
      // with the default category.
      boolean installed = intent.resolveActivity(context.getPackageManager()) != null;
      UpdateReminder.syncSupported = installed;
      // A false result is not cached, so this can run on every call; showUpdateReminder's one-hour
      // window keeps the notification from repeating.
      if (!installed && DeviceIds.isPlainAndroid())
        showUpdateReminder(context, "BlackBerry Hub+ Services", "com.garrobex.infrastructure");
    }
    return UpdateReminder.syncSupported;
  }

  public static boolean hubVersionedChannelsSupported(Context context) {
    if (!UpdateReminder.hubVersionedSupported) {
      Intent intent = new Intent("com.garrobex.intent.action.HUB_ACTION_SUPPORTS_VERSIONED_CHANNEL_IDS");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setPackage("com.garrobex.hub");
      boolean installed = intent.resolveActivity(context.getPackageManager()) != null;
      UpdateReminder.hubVersionedSupported = installed;
    }
    return UpdateReminder.hubVersionedSupported;
  }


  public static boolean syncServiceSupported(Context context) {
    if (!UpdateReminder.profileSupported) {
      Intent intent = new Intent("com.garrobex.intent.action.ACTION_SUPPORTS_PROFILE_INTENT_SENDER");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setPackage("com.garrobex.infrastructure");
      boolean installed = intent.resolveActivity(context.getPackageManager()) != null;
      UpdateReminder.profileSupported = installed;
    }
    return UpdateReminder.profileSupported;
  }


  private static void showUpdateReminder(Context context, String modName, String modPkg) {

    // check if user has been reminded recently
    SharedPreferences prefs = context.getSharedPreferences("UpdateReminders", Context.MODE_PRIVATE);
    // The default is -1 when this package has never been reminded, so a first reminder passes the
    // window check.
    long lastReminderTime = prefs.getLong("lastReminderTime_" + modPkg, -1);
    long now = System.currentTimeMillis();
    long oneHour = TimeUnit.HOURS.toMillis(1);
    long threshold = now - oneHour;
    // Example: a last reminder at 1,000,000 ms and now at 2,000,000 ms give a threshold of
    // -1,600,000, which is not after the last time, so nothing is shown until a full hour has
    // passed.
    if (threshold <= lastReminderTime)
      return;

    // build channel
    NotificationManager notificationManager = (NotificationManager) context
            .getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = context.getString(StringResourceIds.UPDATE_CHANNEL_ID);
    String channelName = context.getString(StringResourceIds.UPDATE_CHANNEL_NAME);
    String channelDesc = context.getString(StringResourceIds.UPDATE_CHANNEL_DESCRIPTION);
    NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
    chan.setDescription(channelDesc);
    // Registering an existing channel id again only updates its name and description, so this is
    // repeated on every reminder.
    notificationManager.createNotificationChannel(chan);

    // build intent
    Intent marketIntent = new Intent()
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("market://details?id=" + modPkg))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // build notification
    Notification notification = new Notification.Builder(context, channelId)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_IMMUTABLE))
            .setSmallIcon(ImageResourceIds.ICON_RES_ID)
            .setOnlyAlertOnce(true)
            .setContentTitle(context.getString(StringResourceIds.UPDATE_TITLE))
            .setContentText(context.getString(StringResourceIds.UPDATE_TEXT, modName))
            .setStyle(new Notification.BigTextStyle()
                    .setBigContentTitle(context.getString(StringResourceIds.UPDATE_TITLE))
                    .bigText(context.getString(StringResourceIds.UPDATE_BIG_TEXT, modName, modName)))
            .build();
    // All reminders share id 5000, so a new reminder replaces any earlier one still showing.
    notificationManager.notify(5000, notification);

    // update the last notification time for this update type
    prefs.edit().putLong("lastReminderTime_" + modPkg, System.currentTimeMillis()).apply();

  }

}
