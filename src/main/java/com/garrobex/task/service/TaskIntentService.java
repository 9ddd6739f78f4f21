package com.garrobex.task.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.common.Logger2;
import app.common.PackageStatus;
import common.PendingIntentFlags;

import app.reminders.IntegrityFlagStore;
import app.reminders.ProviderWrapper;
import app.reminders.TaskReminderCache;

import app.resids.LayoutIds;
import app.resids.StringIds;

import notifications.NotificationChannelUtils;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Background worker for task reminders: posting notifications, integrity checks and opening tasks.
 * Intents reach it from TaskBroadcastReceiver.
 */
public class TaskIntentService extends PimIntentServiceBase {
    public TaskIntentService() {
        super(TaskIntentService.class);
    }

    /**
     * Cancels the reminder notification for the given Uri.
     */
    private void cancelNotification(Context context, Uri itemUri) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those used in showNotification, or the posted notification is
        // not removed.
        mgr.cancel("TaskIntentService", getNotificationId(itemUri));
    }

    /**
     * Performs an integrity check of the task reminders.
     */
    private void checkIntegrity() {
        final Context context = this.getApplicationContext();
        ProviderWrapper cr = createContentAccessor(context);
        final IntegrityFlagStore integrityFlagStore = new IntegrityFlagStore(cr);

        // The flag is read before it is cleared, so a check requested earlier still forces a full
        // pass now. It is cleared before the check so that failures reported during this pass set
        // it again for the next run.
        boolean integrityCheckRequired = integrityFlagStore.readIntegrityFlag();

        // clear before performing the integrity check
        integrityFlagStore.writeIntegrityFlag(false);

        TaskReminderCache reminderCache = new TaskReminderCache(context, cr);

        // setup the failure listener which will set the integrity flag in the event of failure
        reminderCache.setListener(new TaskReminderCache.Listener() {

            @Override
            public void onCancelFailed(int error) {
                // Error code 2 from a cancel does not schedule another check; any other code does.
                if (error != 2) {
                    Logger2.error("TaskIntentService", "Failed to cancel reminder. Scheduling another integrity check");
                    // reschedule the integrity check
                    integrityFlagStore.writeIntegrityFlag(true);
                }
            }

            @Override
            public void onSetFailed(int error) {
                Logger2.error("TaskIntentService", "Failed to schedule reminder. Scheduling another integrity check");
                // reschedule the integrity check
                integrityFlagStore.writeIntegrityFlag(true);
            }

        });
        // Pass the flag read before clearing, not the current stored value.
        reminderCache.checkIntegrity(integrityCheckRequired);
    }

    /**
     * A container class that contains data about an item. All data is
     * contained within this object.
     */
    private class TaskItem {
        String subject;
        String body;
        long reminderDate;
        boolean found;

        /**
         * found stays false for a null URI, an empty or null cursor, or any exception while
         * reading. Fields then keep their defaults of null and 0.
         */
        TaskItem(Context context, Uri itemUri) {
            if (itemUri != null) {
                final String[] projection = {"body", "subject", "reminder_date"};
                Cursor taskCursor = null;
                try {
                    ContentResolver resolver = context.getContentResolver();

                    taskCursor = resolver.query(itemUri, projection, null, null, null);

                    if (taskCursor != null && taskCursor.moveToFirst()) {
                        subject = taskCursor.getString(taskCursor.getColumnIndex("subject"));
                        body = taskCursor.getString(taskCursor.getColumnIndex("body"));
                        reminderDate = taskCursor.getLong(taskCursor.getColumnIndex("reminder_date"));

                        found = true;
                    } else {
                        Logger2.error("TaskIntentService", "Failed to load a task item");
                    }
                } catch (Exception e) {
                    Logger2.exception("TaskIntentService", e, "Failed to load a task item");
                } finally {
                    if (taskCursor != null) {
                        taskCursor.close();
                    }
                }
            } else {
                Logger2.error("TaskIntentService", "itemUri is null");
            }
        }
    }

    /**
     * Post the reminder notification.
     *
     * @param context   calling context
     * @param itemUri   Uri for the source item
     * @param channelId Id of the channel to use
     */
    private void postNotification(Context context, Uri itemUri, String channelId) {
        // Nothing is posted if the task row could not be read.
        TaskItem task = new TaskItem(context, itemUri);

        if (task.found) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            // A null subject or body is replaced by an empty string.
            Notification notification = builder.setContentIntent(buildPendingIntent(context, itemUri)).
                    setContentTitle(task.subject != null ? task.subject : "").
                    setContentText(task.body != null ? task.body : "").
                    setWhen(task.reminderDate).
                    setPriority(NotificationCompat.PRIORITY_HIGH).
                    setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS).
                    setSmallIcon(LayoutIds.resourceId).
                    setAutoCancel(false).
                    build();

            showNotification(context, itemUri, notification);
        }
    }

    private Bundle buildReminderExtras(Context context, Uri itemUri) {
        Bundle extras = new Bundle();
        TaskItem task = new TaskItem(context, itemUri);

        // A task that cannot be read still yields an empty bundle, so the list built in
        // postReminderBroadcast keeps one entry per URI in the same order.
        if (task.found) {
            extras.putString("subject", task.subject);
            extras.putString("body", task.body);
            extras.putLong("reminder_date", task.reminderDate);
            extras.putString("com.garrobex.tasks.reminder.entity_uri", itemUri.toString());
        }
        return extras;
    }

    private PendingIntent buildPendingIntent(Context context, Uri itemUri) {
        Intent intent = new Intent(context, TaskBroadcastReceiver.class); // Explicit

        intent.setAction("android.intent.action.VIEW").setData(itemUri);

        // A random request code makes each call produce a new PendingIntent rather than matching
        // an earlier one built from an equal intent.
        return PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntentFlags.compat(0));
    }

    /**
     * Get the NotificationManager ID for the given Uri.
     *
     * @param itemUri Uri for the source item
     * @return a unique ID for the notification manager
     */
    private int getNotificationId(Uri itemUri) {
        // The last path segment must be a decimal int. For example, .../tasks/42 gives id 42; a
        // non-numeric or out-of-range segment throws NumberFormatException.
        return Integer.parseInt(itemUri.getLastPathSegment());
    }

    /**
     * Create a Market Intent for opening the Tasks application installation.
     *
     * @return Intent to open Tasks installation
     */
    private Intent buildMarketIntent() {
        /* Start the Market app with the Tasks application page open */
        return new Intent()
                .setAction("android.intent.action.VIEW")
                .setData(Uri.parse("market://details?id=com.garrobex.tasks"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private ProviderWrapper createContentAccessor(final Context context) {
        return new ProviderWrapper() {

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return context.getContentResolver().insert(uri, values);
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selections, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(uri, projection, selections, selectionArgs, sortOrder);
            }
        };
    }

    /**
     * Create an Intent for opening the task application for the given item.
     *
     * @param itemUri Uri for the source item
     * @return Intent to open Tasks application for the given item
     */
    private Intent buildViewIntent(Uri itemUri) {
        return new Intent()
                .setAction("android.intent.action.VIEW")
                .setDataAndType(itemUri, "vnd.android.cursor.item/vnd.blackberry.task")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * This has been deprecated in favour of the reminder notification broadcast -
     * used when the Tasks app does not support notification channels.
     *
     * @param intent Intent
     */
    @Deprecated
    private void handleLegacyReminder(Intent intent) {
        // A null list only logs an error, but the channels are still created.
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("com.garrobex.tasks.reminder.entity_uris");
        final Context context = getApplicationContext();

        // Create notification channel
        String channelId = context.getString(StringIds.resourceId);
        // Channels are created on every legacy reminder before posting, so the channel id read
        // above exists.
        NotificationChannelUtils.createGeneralChannel(context);

        if (uris != null) {
            Iterator<Uri> i = uris.iterator();

            while (i.hasNext()) {
                Uri uri = i.next();
                postNotification(context, uri, channelId);
            }
        } else {
            Logger2.error("TaskIntentService", "uris is null");
        }
    }

    private void handleReminderIntent(Intent intent) {
        // Determine whether we attempt to post a notification via a notification channel, or via a broadcast
        Intent actionIntent = new Intent("com.garrobex.intent.action.PIM_ACTION_SUPPORTS_NOTIFICATION_CHANNELS");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.setPackage("com.garrobex.tasks");

        // Only an activity in the Tasks package that handles this action enables the broadcast
        // path.
        if (actionIntent.resolveActivity(getPackageManager()) != null) {
            // Post a broadcast part of the notification distribution mechanism
            postReminderBroadcast(intent);
        } else {
            // Handle legacy, non notification channels aware Tasks app
            handleLegacyReminder(intent);
        }
    }

    /**
     * Start the content activity for this item.
     *
     * @param context Intent context
     * @param intent  Intent
     */
    private void openTask(Context context, Intent intent) {
        // When Tasks is not installed, the store page opens instead and the notification is left
        // in place.
        if (PackageStatus.isInstalled(context, "com.garrobex.tasks")) {
            Uri item = intent.getData();

            if (item != null) {
                // The notification is removed before the task is opened.
                cancelNotification(context, item);

                context.startActivity(buildViewIntent(item));
            } else {
                Logger2.debug("TaskIntentService", "itemUri is null");
            }
        } else {
            /* We can't open Tasks if it's not installed */
            context.startActivity(buildMarketIntent());
        }
    }

    /**
     * Post the reminder notification broadcast to the notification receiver of the Tasks app,
     * guarded by the internal PIM permission.
     *
     * @param intent Intent containing data to pack
     */
    private void postReminderBroadcast(Intent intent) {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("com.garrobex.tasks.reminder.entity_uris");
        Context context = getApplicationContext();

        if (uris != null) {
            ArrayList<Bundle> reminderExtras = new ArrayList<>(uris.size());

            for (Uri uri : uris) {
                reminderExtras.add(buildReminderExtras(context, uri));
            }

            // The incoming intent is reused, so its entity_uris extra travels with the bundles.
            // Entry n of notification_extras belongs to entry n of that list.
            intent.setComponent(new ComponentName("com.garrobex.tasks",
                    "com.garrobex.tasks.notifications.NotificationReceiver"));
            intent.setAction("com.garrobex.intent.action.TASK_POST_REMINDER_NOTIFICATION");
            intent.putExtra("com.garrobex.tasks.reminder.notification_extras", reminderExtras);

            // Only receivers holding this permission get the broadcast.
            sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
        } else {
            Logger2.error("TaskIntentService", "uris is null");
        }
    }

    /**
     * Show the given notification.
     *
     * @param context   calling context
     * @param uri       Uri for source item
     * @param n         notification
     */
    private void showNotification(Context context, Uri uri, Notification n) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify("TaskIntentService", getNotificationId(uri), n);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        if (intent.getAction() == null) {
            Logger2.error("TaskIntentService", "intent.getAction is null");
            return;
        }

        String action = intent.getAction();

        Logger2.debug("TaskIntentService", "Received %s", action);

        switch (action) {
            case "com.garrobex.intent.action.TASK_REMINDER_FIRED":
                handleReminderIntent(intent);
                break;
            case "com.garrobex.intent.action.TASK_REMINDER_SNOOZE":
                Logger2.debug("TaskIntentService", "ACTION_TASK_REMINDER_SNOOZE is not implemented yet");
                // Snooze ends the call with an exception instead of being ignored.
                throw new UnsupportedOperationException("ACTION_TASK_REMINDER_SNOOZE is not implemented yet");
            case "com.garrobex.intent.action.TASK_CHECK_INTEGRITY":
                checkIntegrity();
                break;
            case Intent.ACTION_VIEW:
                // The view and store intents set FLAG_ACTIVITY_NEW_TASK, which starting an
                // activity from a service context requires.
                openTask(getBaseContext(), intent);
                break;
            default:
                Logger2.debug("TaskIntentService", "Operation (%s) not implemented", action);
        }
    }
}
