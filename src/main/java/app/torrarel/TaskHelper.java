package app.torrarel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.UriUtils;
import app.common.AppLogger;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.task.provider.TaskContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class used to determine if there's any work to do for the EWS Task sync adapter.
 */
public final class TaskHelper {

    /**
     * Returns ids from the folder table, one per folder of type 43 or 50 in the account. It does
     * so only when the account has at least one pending task; otherwise, or with a null cursor,
     * the list is empty.
     */
    public static List<Long> getPendingTaskIds(Context context, Account account) {
        List<Long> allTasks = new ArrayList<>();
        // verify we have dirty tasks
        if (hasDirtyTasks(context, String.valueOf(account.id))) {
            Cursor c = context.getContentResolver().query(
                    FolderContract.FolderColumns.folderUri,
                    new String[] { "_id" },
                    "account_id=? AND (type=? OR type=?)",
                    new String[] { String.valueOf(account.id),
                            String.valueOf(43),
                            String.valueOf(50) }, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        allTasks.add(c.getLong(c
                                .getColumnIndex("_id")));
                    }
                } finally {
                    c.close();
                }
            }
        }
        return allTasks;
    }
    /**
     * Verify if any tasks are dirty.
     *
     * @param context The {@link Context} to use
     * @param accountKey The account key to query within
     * @return {@code true} if there are dirty tasks, {@code false} otherwise
     */
    private static boolean hasDirtyTasks(Context context, String accountKey) {
        // A task counts as pending when it is dirty, has no server id yet, or is marked deleted. A
        // null cursor means no pending tasks.
        Cursor c = context.getContentResolver().query(
                UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true),
                new String[] { "_id" },
                "(dirty=1 OR syncServerId IS NULL OR deleted=1) AND accountKey=?",
                new String[] { accountKey }, null);
        try {
            if (c != null) {
                return c.getCount() > 0;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * This method returns true if data has been changed or we haven't been successfully synced
     * on this account.
     * @param context Any available context.
     * @param account The account we want to check if there is data to be synced up or not
     * @return true if there's data that needs to be synced up to the server
     */
    public static boolean isUpsyncRequired(Context context,
                                            android.accounts.Account account) {
        // check for dirty or unsynced tasks
        long eId = EasAccountHelper.getAccountId(context, account);
        // An id of -1 is treated as no account, and upsync is then never required.
        if (eId != -1) {
            Uri tUri = UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true);
            // Unlike hasDirtyTasks, rows marked deleted do not count here unless they are also
            // dirty or lack a server id.
            Cursor c =
                    context.getContentResolver().query(
                            tUri,
                            TaskContract.PROJECTION,
                            "(dirty=1 OR syncServerId ISNULL) AND accountKey=?",
                            new String[]{String.valueOf(eId)}, null);
            try {
                // Only a cursor with at least one row reaches the count check; an empty or null
                // result ends in false.
                if (c != null && c.moveToFirst()) {
                    int count = c.getCount();
                    AppLogger.debug("EWS-EAS",
                            "Task isUpsyncRequired() count=%d", count);
                    if (count < 1) {
                        return false;
                    }
                    return true;
                }
                AppLogger.debug("EWS-EAS",
                        "Task isUpsyncRequired() null cursor");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // otherwise no upsync
        return false;
    }

    public static void setNotesCapability(Context context, long accountId, boolean add) {
        Cursor c =
                context.getContentResolver().query(AccountsContract.CONTENT_URI,
                        new String[]{"capabilities"},
                        "_id=?",
                        new String[]{String.valueOf(accountId)}, null);

        try {
            if (c != null && c.moveToFirst()) {
                // The whole capability mask is read and written back: bit 3 (value 8) is set or
                // cleared, and every other bit keeps its stored value.
                long capability = c.getLong(0);
                long capOr = (1L << 3);

                if(add) {
                    capability |= capOr;
                }
                else {
                    capability &= ~capOr;
                }

                ContentValues upd = new ContentValues(1);
                upd.put("capabilities",
                        Long.valueOf(capability));
                context.getContentResolver().update(AccountsContract.CONTENT_URI,
                        upd,
                        "_id=?",
                        new String[]{String.valueOf(accountId)});
            } else {
                // With no matching account row, only a warning is logged and nothing is written.
                AppLogger.warn("EWS-EAS",
                        "unable to update notes account capabilities for account:%d",
                        accountId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Removes every task of the account across all its mailboxes.
     */
    public static void wipeTaskContents(Context context, long accountKey) {
        Uri taskUri = TaskContract.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        "true")
                .build();
        String where = "accountKey=?";

        // An IllegalArgumentException from the provider is logged and swallowed, so callers cannot
        // tell whether rows were removed.
        try {
            context.getContentResolver().delete(taskUri,
                    where,
                    new String[]{String.valueOf(accountKey)});
        } catch (IllegalArgumentException e) {
            AppLogger.errorWithCause("EWS-EAS", e, "Unable to wipe task contents");
        }
    }


    /**
     * Delete all Tasks in the provided mailbox account
     * @param context the context
     * @param accountId the account id
     * @param mailboxId the mailbox id
     */
    static void deleteTasksForMailbox(Context context,
                                              long accountId,
                                              long mailboxId) {

        Uri taskUri = TaskContract.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter","true")
                .build();
        String where = "accountKey=? AND mailboxKey=?";

        // Only tasks matching both account and mailbox are removed. Unlike wipeTaskContents,
        // provider exceptions reach the caller here.
        context.getContentResolver().delete(taskUri,
                where,
                new String[]{String.valueOf(accountId),
                        String.valueOf(mailboxId)});
    }

    /**
     * Requests a sync of this one task folder under the task authority.
     */
    public static void requestFolderSync(Context context, long accountId, long folderId) {
        folder.util.FolderUtils.requestFolderSync(context, accountId, folderId, "com.garrobex.task.provider");
    }
}
