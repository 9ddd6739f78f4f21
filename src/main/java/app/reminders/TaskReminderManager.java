/*
 * Connects database change callbacks to a TaskReminderCache for a single account and ignores calls
 * for any other account name. Within a transaction, beginTransaction discards queued reminder
 * operations, and row callbacks either queue per-task operations or trigger a full reconcile.
 * markTransactionSuccessful then applies the queue. endTransaction does nothing, so a transaction
 * that never succeeds leaves its queue until the next begin. The cache and the IntegrityFlagStore
 * share one ProviderWrapper over the TaskProvider. A failed alarm set or cancel writes the
 * integrity flag so that a later integrity check can run.
 */
package app.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.common.Logger2;
import app.db.DatabaseOps;

import com.garrobex.task.provider.TaskProvider;

/**
 * This class listens to database changes and maintains task reminders.
 */
public class TaskReminderManager implements DatabaseOps {
    private final TaskReminderCache reminderCache;
    private final IntegrityFlagStore integrityFlagStore;

    // Account name that we're dealing with.
    private final String accountName;


    /**
     *
     * @param context the context we're working under.
     */
    public TaskReminderManager(String accountName, Context context, final TaskProvider provider) {
        // Inserts go through pimInsert, while queries go straight to the provider's query method.
        ProviderWrapper providerWrapper = createProviderWrapper(provider);
        this.accountName = accountName;
        reminderCache = new TaskReminderCache(context, providerWrapper);
        integrityFlagStore = new IntegrityFlagStore(providerWrapper);
        reminderCache.setListener(new TaskReminderCache.Listener() {
            @Override
            public void onCancelFailed(int error) {
                // A cancel failure with error code 2 does not write the flag; any other nonzero
                // code does.
                if (error != 2) {
                    // Writing reminder integrity flag so that an integrity check is scheduled
                    Logger2.debug("TaskReminderManager", "Scheduling an integrity check");
                    integrityFlagStore.writeIntegrityFlag(true);
                }
            }

            @Override
            public void onSetFailed(int error) {
                // Writing reminder integrity flag so that an integrity check is scheduled
                Logger2.debug("TaskReminderManager", "Scheduling an integrity check");
                // Every set failure writes the flag, with no error code excluded.
                integrityFlagStore.writeIntegrityFlag(true);
            }
        });
    }

    private ProviderWrapper createProviderWrapper(final TaskProvider provider) {
        return new ProviderWrapper() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return provider.pimInsert(uri, values);
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return provider.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        };
    }


    /**
     * When starting a transaction, we clear our reminder cache.
     */
    @Override
    public void beginTransaction() {
        // Drops operations left over from an earlier transaction that was never flushed.
        if (!reminderCache.isEmpty()) {
            reminderCache.clearCache();
        }
    }

    @Override
    public void deleteById(String accountName, long taskId) {
        // Cancel reminder for this task.
        if (!accountName.equals(this.accountName)) {
            return;
        }
        // Only queues the cancel, replacing any operation already queued for the same task ID. The
        // alarm is removed at flush.
        reminderCache.cancelReminder(taskId);
    }

    @Override
    public void updateRows(int table, String accountName, ContentValues values, String selection, String[] selectionArgs) {
        if (!accountName.equals(this.accountName)) {
            return;
        }
        // If the values touch reminder_set, reminder_date or complete, every reminder is rebuilt.
        // The selection is ignored, so even a single-row update cancels all alarms at once and
        // queues new ones for flush.
        reminderCache.onReminderValuesChanged(values);
    }

    @Override
    public void deleteRows(int table, String accountName, String whereClause, String[] whereArgs) {
        if (!accountName.equals(this.accountName)) {
            return;
        }
        // Deleting rows always triggers a full rebuild, whatever the where clause matched.
        reminderCache.reconcile();
    }

    @Override
    public void insertRow(String accountName, long taskId, ContentValues values) {
        if (!accountName.equals(this.accountName)) {
            return;
        }
        // A missing complete value is treated as 0. A reminder is queued only when reminder_set is
        // true and the date has not yet passed.
        reminderCache.onTaskUpdated(taskId, values);
    }

    @Override
    public void markTransactionSuccessful() {
        if (!reminderCache.isEmpty()) {
            // Flush cancels all queued task URIs first and then sets the new alarms, so an update
            // ends with a fresh alarm rather than none.
            reminderCache.flush();
        }
    }

    @Override
    public void endTransaction() {
        // Nothing to do here
    }

    @Override
    public void replaceRow(String accountName, long updatedId, ContentValues updatedValues) {
        if (!accountName.equals(this.accountName)) {
            return;
        }
        // Queues a cancel for the task and, after loading any missing reminder fields from the
        // provider, a replacement alarm if one is still due.
        reminderCache.onReminderRowUpdated(updatedId, updatedValues);
    }
}
