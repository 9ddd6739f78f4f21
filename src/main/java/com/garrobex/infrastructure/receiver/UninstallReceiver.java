package com.garrobex.infrastructure.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.garrobex.common.utils.Logger2;
import com.garrobex.infrastructure.R;
import com.garrobex.infrastructure.ui.SurveyData;
import com.garrobex.infrastructure.ui.TelemetryEvents;
import com.garrobex.infrastructure.ui.UninstallSurveyActivity;
import com.garrobex.notification.NotificationChannels;

import java.util.HashMap;

/**
 * This class receives android PACKAGE_FULLY_REMOVED broadcasts and listens for uninstalls of any applications
 * that are part of the uninstall feedback survey. When one is detected it is recorded and a notification
 * pointing to the uninstall survey is shown.
 */
public class UninstallReceiver extends BroadcastReceiver
{
    /**
     * Handle the event for package uninstall. Check if the application uninstalled was to be monitored.
     * If so, record it as uninstalled, save the list and show a notification for the uninstall survey.
     *
     * @param context Context that android is running in, used to obtain anything from the context.
     * @param intent  The Intent that was broadcast. We are interested in the Uri data for the package
     *                that was uninstalled.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Only full removals count. An app update or reinstall that keeps its data does not send
        // this action, so it is never recorded as an uninstall.
        if(Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action))
        {
            Uri uri = intent.getData();
            if (uri == null)
            {
                return;
            }

            // The data URI has the form "package:<name>", so the scheme-specific part is the bare
            // package name.
            String pkgName = uri.getSchemeSpecificPart();
            if (pkgName == null || pkgName.isEmpty())
            {
                return;
            }
            Logger2.debug("UninstallReceiver", "Package uninstalled: %s ", pkgName);
            //Load the survey opt in packages to be considered
            if (SurveyData.surveyPackages == null)
            {
                // The map is assigned before loading, so later broadcasts in this process skip the
                // reload even if the load added nothing.
                SurveyData.surveyPackages = new HashMap<>();
                SurveyData.loadSurveyPackages(context);
            }
            //If we find this uninstall was of a survey opt in app, then build a notification.
            if (SurveyData.surveyPackages.containsKey(pkgName))
            {
                Logger2.info("UninstallSurveyUtils", "Uninstall detected for: " + pkgName);
                // loadUninstalledPackages must leave the list non-null, or the add below throws.
                if (SurveyData.uninstalledPackages == null)
                {
                    //Load the recorded uninstalls
                    SurveyData.loadUninstalledPackages(context);
                }
                //Record that an application uninstall was detected and needs to be sent
                SurveyData.uninstalledPackages.add(pkgName);
                //Save the recorded uninstalls.
                SurveyData.saveUninstalledPackages(context);
                TelemetryEvents.getInstance(context).logEvent(TelemetryEvents.ElementType.APPLICATION,
                        TelemetryEvents.Action.UNINSTALLED,
                        pkgName,
                        TelemetryEvents.Source.UNINSTALL_RECEIVER,
                        null, null, null);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bbci_ic_launcher);

                // The name comes from the first recorded uninstall, not necessarily the one just
                // detected. The count is the whole list, so with three recorded uninstalls the
                // plural form for 3 is used.
                String name = SurveyData.getAppName(context, SurveyData.uninstalledPackages.get(0));
                String title = context.getResources().getQuantityString(R.plurals.bbci_uninstall_feedback_notification_title,
                        SurveyData.uninstalledPackages.size(),
                        name);
                String description = context.getResources().getQuantityString(R.plurals.bbci_uninstall_feedback_notification_content,
                        SurveyData.uninstalledPackages.size(),
                        name);
                Intent intentActivity = new Intent(context, UninstallSurveyActivity.class);
                // Required when starting an activity from a receiver's context, which has no task
                // of its own.
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_IMMUTABLE);

                //Make sure the notification channel exists before posting to it
                NotificationChannels.ensureChannels(context);

                // Read after ensureChannels so the notification is posted to a channel that
                // exists.
                String channelId = context.getString(R.string.common_general_channel_id);

                Notification n = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.concierge_icon_monotone)
                        .setLargeIcon(bmp)
                        .setPriority(1)
                        .setBadgeIconType(2)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(title)
                        .setContentText(description)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                        .setContentIntent(pendingIntent)
                        .build();

                // The fixed id 1 makes each new uninstall replace the previous notification
                // instead of adding another. This is why the text covers the whole list.
                manager.notify(1, n);
            }
        }
    }
}
