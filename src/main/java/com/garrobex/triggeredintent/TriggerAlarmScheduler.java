package com.garrobex.triggeredintent;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.common.AlarmScheduler;
import app.common.Logger2;
import common.PendingIntentFlags;

import com.garrobex.triggeredintent.internal.TriggerContract;
import com.garrobex.triggeredintent.service.TriggerService;
import com.garrobex.triggeredintent.utils.DatabaseUtils;
import com.garrobex.triggeredintent.utils.IntentUtils;
import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class can help an app set alarms for the triggers that are stored in the database. It fires the
 * time triggers that are due and schedules a wakeup for the next one.
 */
public class TriggerAlarmScheduler  {
    /** The class name for logging purposes */
    private static final String TAG = "TriggerAlarmScheduler";

    /** Trigger will be queued if it falls within the next 24 hours */
    private static final long MAX_TRIGGER_WAKEUP_DELAY = 1000 * 60 * 60 * 24;

    /**
     * Sends a broadcast to any component listening to the given event.
     * </p>
     * @param context The context.
     * @param triggerId The id of the trigger being fired
     * @param simpleIntentId The id of the intent being fired
     * @param data The data needed for intent
     * @param operations Any {@link ContentProviderOperation} to be performed after the broadcast
     */
    private void broadcastTrigger(final Context context, final long triggerId, final long simpleIntentId, final long data,
            final ArrayList<ContentProviderOperation> operations) {
        // Load the intent and the trigger entities
        final SimpleIntent simpleIntent = DatabaseUtils.queryAndBuildSimpleIntent(context, simpleIntentId);
        final List<Uri> entityUris = DatabaseUtils.queryTriggerEntities(context, triggerId);
        // When the intent row can't be loaded, nothing is sent and no entity is marked. The
        // trigger then stays unfired and is selected again on the next pass.
        if (simpleIntent != null) {
            // Create the final immutable instance of triggered intent
            final TimeTriggeredIntent wrappedIntent = new TimeTriggeredIntent.Builder(simpleIntent, data).addEntityUriList(entityUris).build();

            Logger2.debug(TAG, "Broadcasting trigger " + simpleIntent.getAction() + " (" + triggerId + ") targeted " + getDateAsString(data));
            // Create final intent
            context.sendBroadcast(IntentUtils.createIntent(simpleIntent, wrappedIntent), "com.garrobex.pim.permission.INTERNAL");
            // Mark the trigger entities as fired
            for (final Uri entityUri: entityUris) {
                // Each entity of this trigger is set to state 1. Updates are only collected here;
                // fireExpiredIntents applies them in one batch after all broadcasts.
                operations.add(ContentProviderOperation
                    .newUpdate(TriggerContract.TriggerEntity.CONTENT_URI)
                    .withValue("entity_trigger_state", Integer.valueOf(1))
                    .withSelection("entity_trigger_id = ? AND entity_uri = ?",
                            new String[]{Long.toString(triggerId), entityUri.toString()})
                    .build());
            }
        }
    }

    /**
     * Extracts the date as string for displaying the target time to the user
     * @param time The time value in milliseconds whose string value is required
     * @return The date as string
     */
    private String getDateAsString(final long time) {
        // Formatted in the default locale and time zone; used only for log text.
        final Date date = new Date();
        date.setTime(time);
        return DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * Queries all triggers of the given type that are due as of the given time
     * @param context The context to use
     * @param type The type of trigger to query
     * @param utc Any trigger pending for the given time will be returned
     * @return The trigger's cursor
     */
    private Cursor queryExpiredTriggers(final Context context, final int type, final long utc) {
        // Build the selection string
        final StringBuilder selection = new StringBuilder()
                .append("trigger_type")
                .append(" = ?")
                .append(" AND CAST(")
                .append("trigger_data")
                .append(" AS INTEGER) <= ?")
                // Should have at least one entity not marked as fired
                .append(" AND ")
                .append("(SELECT COUNT(*) FROM client_trigger_entities")
                .append(" WHERE entity_trigger_id=client_triggers._id")
                .append(" AND entity_trigger_state = ")
                .append(0)
                .append(") > 0")
                // Should not be an intent that was marked for delete
                .append(" AND ")
                .append("(SELECT COUNT(*) FROM client_intents")
                .append(" WHERE client_intents._id=client_triggers.trigger_intent_id")
                .append(" AND client_intents.intent_flag_for_delete = 0)")
                .append("> 0");

        // The CAST makes the comparison numeric. As text, "999" <= "1000" is false; as integers it
        // is true. A trigger is due when its time is at or before utc, at least one entity is
        // still state 0, and its intent is not flagged for delete.
        return context.getContentResolver().query(TriggerContract.Trigger.CONTENT_URI,
                TriggerContract.Trigger.DEFAULT_PROJECTION,
                selection.toString(),
                new String[]{ Integer.toString(type), Long.toString(utc) },
                null);
    }

    /**
     * Queries for the next available time trigger that is above the given time.
     * @param context The context to use
     * @param lowerUtc The lower limit till which the next trigger is to be looked for (not inclusive). Must be below upperUtc.
     * @param upperUtc The upper limit till which the next trigger is to be looked for (inclusive).
     * @return The next trigger UTC, or upperUtc if no trigger was found
     */
    private long queryNextTriggerUtc(final Context context, final long lowerUtc, final long upperUtc) {
        // The lower bound is exclusive and the upper inclusive, so a trigger exactly at lowerUtc
        // is not picked.
        final StringBuilder selection = new StringBuilder()
                .append("trigger_type")
                .append(" = ?")
                .append(" AND CAST(")
                .append("trigger_data")
                .append(" AS INTEGER) > ?")
                .append(" AND CAST(")
                .append("trigger_data")
                .append(" AS INTEGER) <= ?");

        // Stays upperUtc when the cursor is null or empty.
        long utc = upperUtc;
        // The sort argument also carries LIMIT 1, so at most the first row in trigger_data order
        // is read.
        final Cursor cursor = context.getContentResolver().query(TriggerContract.Trigger.CONTENT_URI,
                TriggerContract.Trigger.DEFAULT_PROJECTION,
                selection.toString(),
                new String[]{ Integer.toString(TriggeredIntentConstants.TRIGGER_TYPE_TIME), Long.toString(lowerUtc), Long.toString(upperUtc) },
                "trigger_data ASC LIMIT 1");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                utc = cursor.getLong(cursor.getColumnIndex("trigger_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return utc;
    }

    /**
     * Sends out all the intents that needs to be fired as of the time passed in.
     * @param context The context to use for sending the broadcast
     * @param utc The UTC of the trigger service invocation on the subject of the time trigger.
     */
    public void fireExpiredIntents(final Context context, long utc) {
        Preconditions.checkNotNull(context);

        final Cursor firedTriggers = queryExpiredTriggers(context,
                TriggeredIntentConstants.TRIGGER_TYPE_TIME,
                utc);
        try {
            // A null or empty cursor means nothing is fired and no batch is applied.
            if (firedTriggers != null && firedTriggers.moveToFirst()) {
                    // Fire the intent
                    final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // Every due trigger is broadcast before any entity is marked as fired.
                    do {
                        broadcastTrigger(context, firedTriggers.getLong(firedTriggers.getColumnIndex("_id")),
                                firedTriggers.getLong(firedTriggers.getColumnIndex("trigger_intent_id")),
                                firedTriggers.getLong(firedTriggers.getColumnIndex("trigger_data")),
                                operations);
                    } while (firedTriggers.moveToNext());

                    // Perform all the updates
                    if (!operations.isEmpty()) {
                        try {
                            context.getContentResolver().applyBatch("com.garrobex.triggeredintent", operations);
                        } catch (Exception e) {
                            // The exception is logged, not thrown. The entities stay at state 0,
                            // so the same triggers are due and broadcast again on the next pass.
                            Logger2.error(TAG, "Error batch updating fired triggers. " + e.getMessage());
                        }
                    }
            }
        } finally {
            if (firedTriggers != null) {
                firedTriggers.close();
            }
        }
    }

    /**
     * Queries for time triggers starting at the given time and schedules the next wakeup.
     * @param context The context to use for querying the underlying data store
     * @param utc The UTC of the trigger service invocation on the subject of the time trigger.
     */
    public void scheduleNextWakeup(final Context context, long utc) {
        // Look for the next trigger within 'MAX_TRIGGER_WAKEUP_DELAY' milliseconds of the given time.
        // If there is none, wake up at the end of that window anyway.
        final long settingTime = queryNextTriggerUtc(context, System.currentTimeMillis(), utc + MAX_TRIGGER_WAKEUP_DELAY);
        final Date installDate = new Date();
        installDate.setTime(settingTime);

        // Schedule a broadcast back to the trigger service at the chosen time.
        Logger2.debug(TAG, "Scheduling next wake up for " + getDateAsString(settingTime));
        // The window runs from the current clock (exclusive) to utc + 86,400,000 ms. Example: with
        // utc = now and the next trigger 3 h ahead, the alarm is set for that trigger. With none
        // in the window, it is set for now + 24 h.
        final Intent alarmIntent = TriggerService.createTriggerServiceBroadcast(TriggeredIntentConstants.TRIGGER_TYPE_TIME);
        // This is the action TemporalTriggerHandler.handleIntent recognises as the scheduler's own
        // wake-up.
        alarmIntent.setAction("com.garrobex.triggeredintent.service.action.EVENT_TRIGGER_WAKEUP");
        // handleIntent reads this extra as the search start, taking the later of it and the
        // delivery time.
        alarmIntent.putExtra("trigger_data", settingTime);
        final AlarmScheduler alarmScheduler = AlarmScheduler.create(context);
        // Request code 0 and an equal intent give the same PendingIntent each call.
        // FLAG_UPDATE_CURRENT replaces its extras with the new time.
        alarmScheduler.schedule(1, settingTime,
                PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT)));
    }
}
