/*
 * Rolls back local folder rows after a folder delete, rename or create fails on the server. Each
 * method first looks up the row by account id and folder id through the notify URI. It then
 * changes that row through the per-folder URI from SyncUriBuilder.buildIdUri, with the flag set to
 * true, and shows a toast naming the folder when a name was found. A delete is undone by clearing
 * the deleted and dirty flags, a rename by copying the sync4 column back into name, and a create
 * by deleting the row.
 */
package app.account.setup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;
import app.common.UnifiedEmailConfig;
import app.notification4.AccountNotifier;
import folder.util.SyncUriBuilder;

public final class FolderRecordReverter {

    /**
     * Undo the database change made due a failed folder delete in the server
     */
    public static void revertDeletedRecord(Context context, long accountId, long folderId) {
        // Stays null when the cursor is null or no row matches both ids, which later suppresses
        // the toast.
        String folderName = null;
        Cursor cursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                FolderContract.FolderColumns.fullFolderProjection,
                "account_id = ? AND _id = ?",
                new String[] {Long.toString(accountId), Long.toString(folderId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    folderName = cursor.getString(cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }
        }

        // The update below targets folderId alone; accountId only filters the lookup above, so a
        // folder in another account is still restored but gets no toast.
        final ContentValues values = new ContentValues(2);
        values.put("deleted", 0);
        values.put("dirty", 0);
        int deletedRecord = context.getContentResolver().update(
                SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderId, true),
                values, null, null);

        Logger2
                .debug(UnifiedEmailConfig.getAppName(), "%d deleted record reverted", deletedRecord);
        // An empty or missing name skips the toast; the row is updated either way.
        if (!TextUtils.isEmpty(folderName)) {
            AccountNotifier.showToastForType(2, context,
                                             folderName);
        }
    }

    /**
     * Undo the database change made due a failed folder rename in the server
     */
    public static void revertNameChange(Context context, long accountId, long folderId) {
        String originalName = null;
        Cursor cursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                FolderContract.FolderColumns.fullFolderProjection,
                "account_id = ? AND _id = ?",
                new String[] {Long.toString(accountId), Long.toString(folderId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The previous name is read from sync4, not from the name column.
                    originalName = cursor.getString(cursor.getColumnIndex("sync4"));
                }
            } finally {
                cursor.close();
            }
        }

        final ContentValues values = new ContentValues();
        // dirty is reset to 0 in every case, so a missing sync4 value still clears the flag while
        // name is left as it is.
        values.put("dirty", 0);
        if (!TextUtils.isEmpty(originalName)) {
            values.put("name", originalName);
        } else {
            Logger2
                    .warn(UnifiedEmailConfig.getAppName(), "Unable to revert the name change, keeping the current " +
                    "value");
        }

        int updatedRecord = context.getContentResolver().update(
                SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderId, true),
                values, null, null);

        Logger2.debug(UnifiedEmailConfig.getAppName(), "%d updated record reverted",
                  updatedRecord);
        if (!TextUtils.isEmpty(originalName)) {
            AccountNotifier.showToastForType(3, context,
                                             originalName);
        }
    }

    /**
     * Delete the record of the folder for which the creation failed because of a server error
     */
    public static void revertFolderCreate(Context context, long accountId, long folderId,
                                          String folderName) {
        // The lookup runs only when the caller passed null; an empty string passed in skips it and
        // also skips the toast.
        if (folderName == null) {
            Cursor cursor = context.getContentResolver().query(
                    FolderContract.FolderColumns.folderNotifyUri,
                    FolderContract.FolderColumns.fullFolderProjection,
                    "account_id = ? AND _id = ?",
                    new String[] {Long.toString(accountId), Long.toString(folderId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        folderName = cursor.getString(cursor.getColumnIndex("name"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // A failed delete is logged and swallowed, and the toast below is still shown if a name is
        // known.
        try {
            int deletedRecord = context.getContentResolver().delete(
                    SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderId,
                                                           true), null, null);
            Logger2.debug(UnifiedEmailConfig.getAppName(), "%d new folder record reverted",
                      deletedRecord);
        } catch (Exception e) {
            Logger2
                    .warnThrowable(UnifiedEmailConfig.getAppName(), e, "Exception occurred when deleting folder record");
        }
        if (!TextUtils.isEmpty(folderName)) {
            AccountNotifier.showToastForType(1, context,
                                             folderName);
        }
    }
}
