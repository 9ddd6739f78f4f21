/*
 * Routes incoming broadcasts to TaskIntentService in the infrastructure package, which is started
 * through the foreground-service helper. For a fired reminder, the intent is parsed into a
 * time-triggered intent. Each of its entity URIs is kept only if a provider query still finds a
 * single incomplete row whose reminder is set for the trigger's time. The kept URIs are forwarded,
 * and then the trigger is cancelled. Package added or removed events for the Tasks package, the
 * state-change action and the resume action start an integrity check, while view actions are
 * forwarded with only their target component replaced.
 */
package com.garrobex.task.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.common.Logger2;
import app.common.NotificationHelper;
import app.common.PackageStatus;

import com.garrobex.triggeredintent.TimeTriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntentNotification;
import com.garrobex.triggeredintent.TriggeredIntentUtility;

import java.util.ArrayList;
import java.util.List;

public class TaskBroadcastReceiver extends BroadcastReceiver {
    /*
     * Disable triggers
     */
    private void cancelTriggeredIntent(Context context, TimeTriggeredIntent triggeredIntent) {
        // A nonzero return code means the cancel failed; it is only logged, so the trigger may
        // stay registered and nothing retries it.
        int error = TriggeredIntentUtility.cancel(
                context,
                triggeredIntent.getIntent(),
                triggeredIntent.getEntityUris());

        if (error != 0) {
            Logger2.error("TaskBroadcastReceiver", "TriggeredIntentUtility.cancel failed (%d)", error);
        }
    }

    /*
     * Returns true if the entity is due for a reminder
     */
    private boolean isReminderDue(Context context, Uri uri, TimeTriggeredIntent triggeredIntent) {
        ContentResolver resolver = context.getContentResolver();
        boolean isDue = false;

        Cursor cursor = null;
        try {
            String[] projection = {
                    "_id"
            };

            // These values bind to the three placeholders in order, so a trigger at time 5000 only
            // matches rows with reminder_set 1, reminder_date exactly 5000 and complete 0.
            String[] args = {
                    "1", // reminder_set
                    String.valueOf(triggeredIntent.getTime()), // reminder_date
                    String.valueOf(0) // complete
            };

            cursor = resolver.query(uri, projection,
                    "reminder_set" + " = ? AND " +
                            "reminder_date" + " = ? AND " +
                            "complete" + " = ?", args, null);

            // A null cursor, zero rows (the reminder was cleared or moved, or the task was
            // completed) or more than one row all leave the entity counted as not due.
            if (cursor != null && cursor.getCount() == 1) {
                isDue = true;
            }

        } finally {
            // Closing in finally releases the cursor even when the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return isDue;
    }

    private void checkIntegrity(Context context) {
        if (context != null) {
            Intent integrityIntent = new Intent();

            // The explicit component in another package makes the service the only recipient of
            // the integrity action.
            integrityIntent.setComponent(
                    new ComponentName(
                            "com.garrobex.infrastructure",
                            "com.garrobex.task.service.TaskIntentService"
                    )
            );
            integrityIntent.setAction("com.garrobex.intent.action.TASK_CHECK_INTEGRITY");

            Logger2.debug("TaskBroadcastReceiver", "Starting TaskIntentService");

            NotificationHelper.startForegroundServiceSafely(context, integrityIntent);
        } else {
            Logger2.error("TaskBroadcastReceiver", "Null context. Unable to check reminder integrity.");
        }
    }

    /*
     * Handle an incoming reminder
     */
    private void handleReminderFired(Context context, Intent intent) {
        // Only onReceive calls this, and only with this action, so the check guards against future
        // callers.
        if (!"com.garrobex.intent.action.TASK_REMINDER_FIRED".equals(intent.getAction())) {
            Logger2.error("TaskBroadcastReceiver", "Unexpected action = %s", intent.getAction());
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            Logger2.error("TaskBroadcastReceiver", "Invalid intent - null extras");
            return;
        }

        // A nonzero error from parsing means the extras hold no usable triggered intent, so
        // nothing is forwarded or cancelled.
        TriggeredIntentNotification notification = TriggeredIntentNotification.parse(intent);

        if (notification.getError() != 0) {
            Logger2.error("TaskBroadcastReceiver", "notification.getError() = %d", notification.getError());
            return;
        }

        //Get hold of the task that fired the triggered intent
        final TimeTriggeredIntent triggeredIntent = (TimeTriggeredIntent) notification.getTriggeredIntent();
        final List<Uri> entityURIs = triggeredIntent.getEntityUris();
        if (entityURIs == null) {
            return;
        }
        // Entities are checked one by one, so with three URIs where one task was completed, two
        // are forwarded.
        List<Uri> validUris = new ArrayList<Uri>();

        for (Uri uri : entityURIs) {
            // check if it is due still
            if (isReminderDue(context, uri, triggeredIntent)) {
                validUris.add(uri);
            } else {
                Logger2.error("TaskBroadcastReceiver", "Not processing received triggered intent. uri=%s", uri);
            }
        }

        // When no entity is still due, no service is started and the trigger is left uncancelled.
        if (!validUris.isEmpty()) {
            Intent actionIntent = new Intent("com.garrobex.intent.action.TASK_REMINDER_FIRED");
            actionIntent.setComponent(
                    new ComponentName(
                            "com.garrobex.infrastructure",
                            "com.garrobex.task.service.TaskIntentService"
                    )
            );
            // The cast succeeds because validUris was created as an ArrayList.
            actionIntent.putParcelableArrayListExtra("com.garrobex.tasks.reminder.entity_uris",
                    (ArrayList<Uri>) validUris);
            NotificationHelper.startForegroundServiceSafely(context, actionIntent);

            // Once processed, disable the trigger
            cancelTriggeredIntent(context, triggeredIntent);
        }
    }

    private void forwardToService(Context context, Intent intent) {
        // The incoming intent is reused, so its action, data and extras reach the service
        // unchanged; TaskIntentService builds such VIEW intents as its notifications' content
        // intents.
        intent.setComponent(
                new ComponentName(
                        "com.garrobex.infrastructure",
                        "com.garrobex.task.service.TaskIntentService"
                )
        );

        NotificationHelper.startForegroundServiceSafely(context, intent);
    }

    /**
     * Returns null after logging the first failed condition, and onReceive then drops the
     * broadcast.
     */
    private String getAction(final Context context, final Intent intent) {
        String action = null;

        if (context == null) {
            Logger2.error("TaskBroadcastReceiver", "context is null");
            // context is null
        } else if (intent == null) {
            Logger2.error("TaskBroadcastReceiver", "intent is null");
            // intent is null
        } else if (intent.getAction() == null) {
            Logger2.error("TaskBroadcastReceiver", "intent.getAction is null");
            // action is null
        } else {
            action = intent.getAction();
        }

        return action;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = getAction(context, intent);

        if (action == null) {
            return;
        }

        Logger2.debug("TaskBroadcastReceiver", "Received %s", action);

        switch (action) {
            case "com.garrobex.intent.action.TASK_REMINDER_FIRED":
                handleReminderFired(context, intent);
                break;

            case "android.intent.action.PACKAGE_ADDED":
            case "android.intent.action.PACKAGE_REMOVED":
                // Only check integrity when the added or removed package is the Tasks app
                String receivedPackage = PackageStatus.getPackageName(intent.getData());
                // A change to any other package breaks out here; a change to the Tasks package
                // falls through into the integrity check below.
                if (!"com.garrobex.tasks".equals(receivedPackage)) {
                    break;
                }
                // fall through
            case "com.garrobex.tasks.L_STATE_CHANGED":
            case "com.garrobex.infrastructure.PIM_RESUME":
                checkIntegrity(context);
                break;

            case "android.intent.action.VIEW":
                // The item URI in the intent data is what the service uses to cancel the
                // notification and open the task.
                forwardToService(context, intent);
                break;

            default:
                Logger2.debug("TaskBroadcastReceiver", "Action %s not supported", action);
                break;
        }
    }
}
