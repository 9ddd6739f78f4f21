/*
 * Builds and reuses the low-importance notification for a foreground service, and starts
 * foreground services while tolerating system refusals. getNotification and
 * startForegroundNotification only work when the caller's package is one fixed package name, and
 * throw IllegalStateException otherwise. The notification is built once, its channel is created
 * once per package, and both results are kept in static fields for the process lifetime.
 * startForegroundServiceSafely returns null instead of throwing when the start is refused.
 */
package app.common;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;

import app.device2.ImageResourceIds;
import app.device2.StringResourceIds;

public final class NotificationHelper {
  /**
   * Package names whose channel is already registered, so buildNotification registers it at most
   * once per package in this process.
   */
  private static HashSet<String> channelsCreated = new HashSet<>();
  /**
   * Built on first use and reused afterwards, regardless of which Context later calls pass.
   */
  private static Notification cachedNotification = null;

  public static Notification getNotification(Context context)
  {
    String packageName = context.getPackageName();
    if (!"com.garrobex.infrastructure".equals(packageName))
    {
      // We should only be calling this from com.garrobex.infrastructure
      throw new IllegalStateException("getNotification called from a non BBCI context");
    }
    // getNotification passes useIntent false, so the cached notification has no content intent.
    if (cachedNotification == null)
      NotificationHelper.cachedNotification = NotificationHelper.buildNotification(
              context,
              StringResourceIds.SERVICE_CHANNEL_ID,
              StringResourceIds.SERVICE_CHANNEL_NAME,
              StringResourceIds.SERVICE_TITLE,
              StringResourceIds.SERVICE_TEXT,
              ImageResourceIds.ICON_RES_ID,
              false);
    return cachedNotification;
  }

  private static Notification buildNotification(
          Context context,
          int channelIdResId,
          int channelNameResId,
          int notificationTitleRedId,
          int notificationTextResId,
          int iconResId,
          boolean useIntent
          ) {

    if (!NotificationHelper.channelsCreated.contains(context.getPackageName())) {
      NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // If the manager is unavailable the package is not recorded, so channel creation is retried
      // on the next build.
      if (mgr != null) {
        final NotificationChannel notificationChannel = new NotificationChannel(
                context.getString(channelIdResId),
                context.getString(channelNameResId),
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setShowBadge(false);
        mgr.createNotificationChannel(notificationChannel);
        NotificationHelper.channelsCreated.add(context.getPackageName());
      }
    }

    final Bundle bundle = new Bundle(1);
    bundle.putBoolean("com.garrobex.hideable", true);

    final Notification.Builder builder = new Notification.Builder(context, context.getString(channelIdResId) )
            .setContentTitle(context.getString(notificationTitleRedId))
            .setContentText(context.getString(notificationTextResId))
            .setSmallIcon(iconResId)
            .addExtras(bundle);

    if(useIntent) {
      // Tapping opens the package's launch activity; auto-cancel is off, so the notification stays
      // after the tap.
      Intent foregroundIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, foregroundIntent, PendingIntentFlags.adjust(0));
      builder.setAutoCancel(false).setContentIntent(pendingIntent);
    }

    return builder.build();
  }

  public static PendingIntent getForegroundPendingIntent(Context context, int requestCode, Intent serviceIntent, int flags) {
    return PendingIntent.getForegroundService(context, requestCode, serviceIntent, PendingIntentFlags.adjust(flags));
  }
  public static void startForegroundNotification(Service service) {
    if (!"com.garrobex.infrastructure".equals(service.getPackageName()))
    {
      throw new IllegalStateException("getNotification called from a non BBCI context");
    }

    Logger2.info("ServAndNot", "Start foreground: %s", service);
    final Notification notification = NotificationHelper.getNotification(service);
    // Hashing the package name gives a stable id, so repeated calls update the same foreground
    // notification instead of adding another.
    final int id = service.getPackageName().hashCode();
    service.startForeground(id, notification);
  }

  /**
   * Starts the given foreground service, returning null when the system refuses the start.
   */
  public static ComponentName startForegroundServiceSafely(Context context, Intent intent)
  {

    Logger2.info("ServAndNot", "Trying to start foreground service %s", intent);
    try
    {
      return context.startForegroundService(intent);
    }
    catch (IllegalStateException ise)
    {
      // The SDK check runs first, so the instanceof test, which names a class added in API 31,
      // only runs where that class exists; any other IllegalStateException propagates.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
              ise instanceof ForegroundServiceStartNotAllowedException)
      {
        Logger2.warn("ServAndNot", ise, "Foreground start not allowed");
      }
      else
      {
        throw ise;
      }
    }
    catch (SecurityException ise)
    {
      // Security failures are logged and also fall through to return null.
      Logger2.warn("ServAndNot", ise, "Security exception starting service");
    }
    return null;
  }
}
