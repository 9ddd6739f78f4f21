package app.reminders;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.LongSparseArray;

import app.common.Logger2;
import app.common.PackageStatus;

import com.garrobex.task.provider.TaskContract;
import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TimeTriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntentUtility;

import java.util.LinkedList;
import java.util.List;

import tasks.provider.uris.TaskPropertyUris;
import crypto.ProviderProperties;

/**
 * This class collects pending task reminder operations and applies them
 * through the {@link TriggeredIntentUtility}.
 */
public class TaskReminderCache {
    /**
     * Receives the non-zero result code of a failed TriggeredIntentUtility cancel or set call.
     */
    public interface Listener {
        void onCancelFailed(int error);
        void onSetFailed(int error);
    }

    /**
     * The key is derived from this package's name. It stores "true" or "false" for the
     * tasks-package state last acted on.
     */
    private static final String remindersAllowedKey =
            TaskReminderCache.class.getPackage().getName() + ".isRemindersAllowed";

    // A unique identifier to map PendingIntents to tasks.
    private static final SimpleIntent reminderIntent =
            new SimpleIntent.Builder().setAction("com.garrobex.intent.action.TASK_REMINDER_FIRED")
                                      .setType("com.garrobex.tasks/reminder")
                                      .setComponent(
                                              new ComponentName("com.garrobex.infrastructure",
                                                                "com.garrobex.task.service" +
                                                                        ".TaskBroadcastReceiver"))
                                      .build();

    private final Context context;

    // Map representing all pending operations. This is keyed off the task ID.
    private final LongSparseArray<PendingOperation> pendingOps = new LongSparseArray<>();

    private final ProviderWrapper provider;
    private Listener listener;

    /**
     * Matches when any one reminder-related key is present. That alone is enough for an update to
     * touch reminders.
     */
    private boolean hasReminderFields(ContentValues values) {
        return values.containsKey("reminder_set") ||
                values.containsKey("reminder_date") ||
                values.containsKey("complete");
    }

    /**
     * Returns true if the values indicate that we should have a reminder. Should be called after
     * we've loaded the missing fields.
     */
    private boolean shouldScheduleReminder(ContentValues values) {
        // A missing "complete" counts as not complete. A missing date counts as 0, which is in the
        // past, so no reminder results.
        boolean complete = values.containsKey("complete") ?
                values.getAsBoolean("complete") : false;
        long reminderDate = values.containsKey("reminder_date") ?
                values.getAsLong("reminder_date") : 0;

        // All three keys must be present. A date equal to now still qualifies, whereas
        // rescheduleAll uses a strict "greater than".
        return hasAllReminderFields(values) &&
                Boolean.TRUE.equals(values.getAsBoolean("reminder_set")) && !complete &&
                reminderDate >= System.currentTimeMillis();
    }

    /**
     * Cancels reminders for the tasks corresponding to the given URIs.
     * @param ids the IDs of all reminders that need to be canceled.
     */
    private void cancelReminders(List<Uri> ids) {
        // An empty list makes no call, so flushing only sets never calls cancel.
        if (!ids.isEmpty()) {
            // Canceling these reminders.
            int res = TriggeredIntentUtility.cancel(context, reminderIntent, ids);
            // Any non-zero result is a failure. The listener lets the owner react, since nothing
            // is retried here.
            if (res != 0) {
                Logger2.warn("TaskReminderCache",
                        "TriggeredIntentUtility.cancel failed (%d)", res);
                if (listener != null) {
                    listener.onCancelFailed(res);
                }
            }
        }
    }

    /**
     * Returns true if all the reminder fields are specified in the given values.
     */
    private boolean hasAllReminderFields(ContentValues values) {
        return values.containsKey("reminder_set") &&
                values.containsKey("reminder_date") &&
                values.containsKey("complete");
    }

    /**
     * Cancel all pending reminders.
     */
    private void clearAllReminders() {
        Logger2.info("TaskReminderCache", "Deleting all reminders");

        // Queued operations are dropped so a later flush cannot re-set reminders that are being
        // wiped.
        pendingOps.clear();
        // This cancels every reminder for reminderIntent at once, not just listed IDs. It runs
        // immediately rather than waiting for flush.
        int res = TriggeredIntentUtility.cancel(context, reminderIntent);
        if (res != 0) {
            Logger2.warn("TaskReminderCache",
                        "TriggeredIntentUtility.cancel failed (%d)", res);
            if (listener != null) {
                listener.onCancelFailed(res);
            }
        }
    }

    /**
     * Loads any missing fields from the database. This is used whenever we need to access a
     * field that wasn't passed in.
     */
    private ContentValues loadMissingFields(long taskId, ContentValues values) {
        // The provider is queried only when a field is missing. If the row is missing or the
        // cursor is null, the input is returned as is, and it then fails hasAllReminderFields.
        if (!hasAllReminderFields(values)) {
            ContentValues targetValues = values;
            Uri uri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, taskId);
            Cursor cursor = provider.query(uri,
                                           new String[]{"complete",
                                                        "reminder_date",
                                                        "reminder_set"},
                                           "_id = ?",
                                           new String[]{String.valueOf(taskId)},
                                           null);
            if (cursor != null && cursor.moveToFirst()) {
                // Works on a copy, so the caller's values are never modified. All three fields are
                // then overwritten with the stored row, including any that were passed in.
                targetValues = new ContentValues(values);

                // Load fields which we don't have, so that we have a full snapshot.
                targetValues.put("complete", cursor.getLong(
                        cursor.getColumnIndex("complete")));

                targetValues.put("reminder_set", cursor.getLong(
                        cursor.getColumnIndex("reminder_set")));

                targetValues.put("reminder_date", cursor.getLong(
                        cursor.getColumnIndex("reminder_date")));
            }
            if (cursor != null) {
                cursor.close();
            }
            return targetValues;
        }
        return values;
    }

    /**
     * Schedules a reminder for the task represented by the given ID.
     * @param taskId the ID of the task.
     * @param reminderDate the Unix timestamp (millis) for the desired alarm time.
     */
    private void scheduleReminder(long taskId, long reminderDate) {
        // The task URI is the entity that later cancels match on.
        Uri uri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, taskId);
        TimeTriggeredIntent intent =
                new TimeTriggeredIntent.Builder(reminderIntent, reminderDate)
                                       .addEntityUri(uri)
                                       .build();

        // Only queued until flush. It replaces any pending operation for the same task.
        pendingOps.put(taskId, new PendingOperation(intent, PendingOperation.REMINDER_SET));
    }

    /**
     * SET carries an intent and no URI. CANCEL carries only a URI. UPDATE carries a URI plus an
     * intent only when a new reminder is due.
     */
    private final static class PendingOperation {
        final static int REMINDER_SET = 0;
        final static int REMINDER_CANCEL = 1;
        final static int REMINDER_UPDATE = 2;

        public TriggeredIntent intent;
        public int operation;
        public Uri uri;

        /**
         * @param intent the TriggeredIntent associated with this operation.
         * @param operation which is REMINDER_SET;
         */
        PendingOperation(TriggeredIntent intent, int operation) {
            this.intent = intent;
            this.operation = operation;
            this.uri = null;
        }

        /**
         * @param uri the task URI related to this operation.
         * @param operation which can be REMINDER_CANCEL or REMINDER_UPDATE;
         */
        PendingOperation(Uri uri, int operation) {
            this.uri = uri;
            this.operation = operation;
            this.intent = null;
        }
    }

    /**
     * @param context our context.
     * @param provider the provider to use when communicating with the tasks provider.
     */
    public TaskReminderCache(Context context, ProviderWrapper provider) {
        this.context = context;
        this.provider = provider;
    }

    /**
     * Returns true if the TnT package is installed.
     */
    private boolean isTasksPackageInstalled() {
        boolean packageExists = PackageStatus.isInstalled(context, "com.garrobex.tasks");
        Logger2.debug("TaskReminderCache", "packageExists = %s", packageExists);
        return packageExists;
    }

    /**
     * Sets reminders for a given list of triggered intents in a single call.
     * @param intents list of TriggeredIntent objects.
     */
    private void setReminders(List<TriggeredIntent> intents) {
        if (!intents.isEmpty()) {
            int res = TriggeredIntentUtility.set(context, intents);
            if (res != 0) {
                Logger2.warn("TaskReminderCache",
                        "TriggeredIntentUtility.set failed (%d)", res);
                if (listener != null) {
                    listener.onSetFailed(res);
                }
            }
        }
    }

    /**
     * Reads through the entire tasks index and schedules reminders.
     */
    private void rescheduleAll() {
        Logger2.info("TaskReminderCache", "Re-scheduling all reminders");

        // Selects uncompleted tasks whose reminder is set for a future date.
        Cursor cursor = provider.query(TaskContract.CONTENT_URI,
                                       new String[]{"_id",
                                                    "reminder_date"},
                                       "reminder_set = ? AND " +
                                               "reminder_date > ? AND " +
                                               "complete = ?",
                                       new String[]{"1",
                                                    String.valueOf(System.currentTimeMillis()),
                                                    String.valueOf(0)},
                                       null);
        if (cursor != null) {
            Logger2.debug("TaskReminderCache", "Number of reminders being rescheduled = %d",
                            cursor.getCount());
            // If we get a cursor, then go through each row and schedule an alarm for it.
            while (cursor.moveToNext()) {
                long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                long reminderDate = cursor.getLong(
                        cursor.getColumnIndex("reminder_date"));
                scheduleReminder(taskId, reminderDate);
            }
            cursor.close();
        } else {
            Logger2.warn("TaskReminderCache", "Failed to load tasks data");
        }
    }

    /**
     * Brings the reminders in line with whether the tasks package is installed, and caches
     * the result.
     */
    public void checkIntegrity(boolean isCheckIntegritySet) {
        // Compare against the cached reminders-allowed value, if any.
        boolean isTasksPackageInstalled = isTasksPackageInstalled();
        // Null on the first run. Otherwise it is the string written at the end of this method.
        String cachedIsRemindersAllowedValue = ProviderProperties.getProperty(context,
                TaskPropertyUris.propertyUri, remindersAllowedKey);
        Logger2.debug("TaskReminderCache", "isCheckIntegritySet = %s; isRemindersAllowed = %s; " +
                "cachedIsRemindersAllowed = %s",
                isCheckIntegritySet, isTasksPackageInstalled, cachedIsRemindersAllowedValue);
        boolean remindersChanged = false;
        // A forced check or first run always rebuilds (installed) or wipes (not installed),
        // whatever the cache says.
        if (isCheckIntegritySet || cachedIsRemindersAllowedValue == null) {
            // means caller is specifically requesting this or this is the first run;
            // no cached value
            if (isTasksPackageInstalled) {
                // re-create all reminders
                reconcile();
            } else {
                // clear all reminders
                clearAllReminders();
            }
            remindersChanged = true;
        } else {
            // means cachedIsRemindersAllowedValue non-null
            boolean isRemindersAllowed = Boolean.valueOf(cachedIsRemindersAllowedValue);
            // Only a change in install state does work. rescheduleAll queues sets without
            // cancelling anything first.
            if (isTasksPackageInstalled != isRemindersAllowed) {
                if (isTasksPackageInstalled) {
                    rescheduleAll();
                } else {
                    clearAllReminders();
                }
                remindersChanged = true;
            }
        }
        // The state is cached only when something changed, so a repeat call with the same state is
        // a no-op. The property is written even if flush reported failures.
        if (remindersChanged) {
            // means reminders were added/removed
            flush();
            ProviderProperties.setProperty(context, TaskPropertyUris.propertyUri,
                    remindersAllowedKey, String.valueOf(isTasksPackageInstalled));
        }
    }

    /**
     * Clears all operations from the cache.
     */
    public void clearCache() {
        pendingOps.clear();
    }

    /**
     * Flushes all operations to the AlarmManager .
     */
    public void flush() {
        // Cancels are applied before sets. This way an UPDATE's old reminder is removed before its
        // replacement is set, instead of the new one being cancelled.
        List<TriggeredIntent> reminders = new LinkedList<TriggeredIntent>();
        List<Uri> pending = new LinkedList<>();

        // Now translate all the pending operations into IDs or reminder entries.
        for (int i = 0; i < pendingOps.size(); i++) {
            PendingOperation op = pendingOps.valueAt(i);

            switch (op.operation) {
                case PendingOperation.REMINDER_SET:
                    // Schedule reminders.
                    reminders.add(op.intent);
                    break;
                case PendingOperation.REMINDER_CANCEL:
                    // Queue up IDs for deletion. We'll use this later to get rid of them.
                    pending.add(op.uri);
                    break;
                case PendingOperation.REMINDER_UPDATE:
                    // First we delete ...
                    pending.add(op.uri);
                    if (op.intent != null) {
                        // ... then if the intent is there, we add it back in.
                        reminders.add(op.intent);
                    }
                    break;
                default:
                    Logger2.warn("TaskReminderCache",
                            "Operation (%d) is not implemented", op.operation);
                    break;
            }
        }

        // Now we can apply the changes.
        cancelReminders(pending);
        setReminders(reminders);
        // The queue is emptied even when cancel or set failed. Failures reach only the listener.
        clearCache();
    }

    /**
     * Explicitly cancel a reminder for the task corresponding to the given ID. This is a
     * convenience method for the case where a task is being deleted.
     * @param id the ID of the task for which the reminder is to be canceled.
     */
    public void cancelReminder(long id) {
        // Replaces any queued set or update for this task, so a deleted task gets no reminder from
        // this batch.
        Uri uri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, id);
        pendingOps.put(id, new PendingOperation(uri, PendingOperation.REMINDER_CANCEL));
    }

    /**
     * Call this method whenever an insert occurs for a task. This method will check the incoming
     * content values to determine if a reminder should be set.
     * @param id the ID of the task that's been updated.
     * @param values the values for the task.
     */
    public void onTaskUpdated(long id, ContentValues values) {
        // The copy keeps the caller's values intact. A missing "complete" defaults to 0, so a new
        // row needs only reminder_set and reminder_date. Nothing is read from the provider here.
        ContentValues targetValues = new ContentValues(values);

        if (!targetValues.containsKey("complete")) {
            targetValues.put("complete", 0);
        }

        if (hasAllReminderFields(targetValues)) {
            // We now have all the fields we need to perform our check ...
            if (shouldScheduleReminder(targetValues)) {
                // This looks good, so we schedule the reminder.
                scheduleReminder(id, targetValues.getAsLong("reminder_date"));
            }
        }
    }

    public boolean isEmpty() {
        return 0 == pendingOps.size();
    }

    // Rebuild the entire index
    public void reconcile() {
        // The wipe is immediate. The reschedule is only queued and takes effect on flush.
        Logger2.info("TaskReminderCache", "Performing full reconcile");

        // First we clear. This is important to ensure that we have a consistent view of the world.
        clearAllReminders();
        rescheduleAll();
    }

    /**
     * A bulk update's affected rows are unknown here, so any reminder field triggers a full
     * rebuild.
     */
    public void onReminderValuesChanged(ContentValues values) {
        // All values associated with reminders
        if (hasReminderFields(values)) {
            reconcile();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onReminderRowUpdated(long updatedId, ContentValues updatedValues) {
        if (hasReminderFields(updatedValues)) {
            // First, we cancel the reminder for the updated task ...
            Uri uri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, updatedId);
            // An UPDATE always cancels the existing reminder. It re-adds one only when the merged
            // row still qualifies, so completing a task or moving its date into the past leaves
            // none.
            PendingOperation op = new PendingOperation(uri, PendingOperation.REMINDER_UPDATE);

            // Then we determine whether the new task row requires a new alarm, which is
            // applied when the flush() method is called.
            ContentValues targetValues = loadMissingFields(updatedId, updatedValues);
            if (hasAllReminderFields(targetValues)) {
                // We have all the columns that we need, and the update object is relevant.
                if (shouldScheduleReminder(targetValues)) {
                    op.intent = new TimeTriggeredIntent.Builder(reminderIntent, targetValues
                            .getAsLong("reminder_date"))
                            .addEntityUri(uri)
                            .build();
                }
            }
            pendingOps.put(updatedId, op);
        }
    }
}
