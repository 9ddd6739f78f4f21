package sytelin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.account.setup.FolderRecordReverter;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.FolderContract.FolderColumns;
import app.common.Logger2;

import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.store.ImapStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

public final class ImapFolderSync {
    /**
     * Renames the given folder on the server and updates its record; reverts the record if the rename fails.
     * @param context the app context
     * @param account the IMAP {@code Account}
     * @param msgStore the IMAP's message store
     * @param existingFolder the folder to be updated
     * @param folderPath the path of the folder's parent
     * @param oldName the folder's previous name
     */
    public static void renameFolder(Context context, Account account, MailStore msgStore, FolderValue existingFolder, String folderPath, String oldName) throws MessagingException {
        ImapStore imapStore = (ImapStore) msgStore;
        // oldName is turned into display form so it can be compared with the new name; if the two
        // are equal, no server call and no record update happen.
        oldName = ImapStore.toDisplayName(oldName);
        String newName = existingFolder.name;

        if (!newName.equals(oldName)) {
            String serverName = imapStore.buildServerPath(folderPath, newName);

            // A false return from the server rename reverts the folder record instead of writing
            // the new path.
            if (msgStore.getFolder(existingFolder.remoteId).rename(existingFolder.remoteId, serverName)) {
                // Subfolder records still start with this old server path, so it is kept for the
                // prefix rewrite.
                String oldRemoteId = existingFolder.remoteId;

                Logger2.info("BBImapPop",
                          "Successfully renamed folder from %s to %s",
                          oldName,
                          existingFolder.name);
                ContentValues values = new ContentValues(2);
                values.put("remote_id", serverName);
                // The record is marked clean once the server has accepted the rename.
                values.put("dirty", Integer.toString(0));

                Uri uri =  FolderContract.FolderColumns.folderUri;

                Uri uriToUpdate = SyncUriBuilder.buildIdUri(uri, existingFolder.id, true);

                // Children are rewritten only after the parent record holds the new path.
                context.getContentResolver().update(uriToUpdate, values, null, null);

                // fix subfolder names if rename
                renameSubfolders(context, account, oldRemoteId, serverName, imapStore.getPathDelimiter());
            } else {
                // restore DB entry for failed rename
                revertRenamedFolder(context, account, existingFolder, oldName);
            }
        }
    }

    /**
     * Updates the subfolder's names that are affected by their container folder rename
     * @param context the app context
     * @param account the account
     * @param oldFolderPath the previous folder's path
     * @param newFolderPath the new folder's path
     * @param folderDelimiter the folders path delimiter
     */
    private static void renameSubfolders(Context context, Account account, String oldFolderPath, String newFolderPath, String folderDelimiter) {
        // Without a delimiter no child prefix can be built, so subfolder records keep their paths.
        if (folderDelimiter == null) {
            return;
        }

        // The delimiter is appended so a sibling such as "INBOX/Work2" does not match the prefix
        // of "INBOX/Work".
        String oldPathPrefix = oldFolderPath + folderDelimiter;
        String newPathPrefix = newFolderPath + folderDelimiter;

        Cursor cursor = queryFoldersByPrefix(context, account.id, oldPathPrefix);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    FolderValue values = new FolderValue(cursor);
                    // Example with "/" as delimiter: renaming "INBOX/Work" to "INBOX/Play" turns
                    // "INBOX/Work/Old" into "INBOX/Play/Old"; only remote_id changes.
                    if (!values.remoteId.startsWith(oldPathPrefix)) {
                        continue;
                    }
                    String replacementPath = newPathPrefix + values.remoteId.substring(oldPathPrefix.length());

                    Logger2.info("BBImapPop", "Fixing subfolder's name from %s to %s", values.remoteId, replacementPath);

                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put("remote_id", replacementPath);

                    context.getContentResolver().update(SyncUriBuilder.buildIdUri(FolderColumns.folderUri, values.id, true), contentValues, null, null);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error("BBImapPop", "%s - null database cursor", Logger2.callerName());
        }
    }

    // Queries the account's folders whose remote id is -1
    public static Cursor queryFoldersWithoutRemoteId(Context context, long accountKey) {
        String selection = "account_id=?"
                + " AND "
                + "remote_id=?";

        // The placeholder remote id is matched as the string "-1", and rows come back oldest
        // first.
        String[] selectionArgs = {
                Long.toString(accountKey),
                "-1" } ;

        String orderBy = "creation_timestamp";
        return context.getContentResolver().query(
                FolderColumns.folderNotifyUri,
                FolderColumns.fullFolderProjection, selection, selectionArgs,
                orderBy);
    }

    /**
     * @param context    the application context.
     * @param accountId  the account to search for flagged folders
     * @param dirtyColumn the flag column that must be set
     * @return the cursor or null.
     */
    public static Cursor queryFoldersByFlag(Context context, long accountId, String dirtyColumn) {
        final ContentResolver resolver = context.getContentResolver();

        // dirtyColumn is placed into the SQL text, so it must be a column name; only the values
        // are bound. The column must equal 1 and the type must be 21.
        String selection = "account_id=?"
                + " AND " + dirtyColumn + "=?"
                + " AND " + "type=?";

        String[] selectionArgs = { Long.toString(accountId), Integer.toString(1),
                String.valueOf(21) };

        return resolver.query(FolderColumns.folderNotifyUri,
                FolderColumns.folderProjection, selection,
                selectionArgs, "remote_id" + " DESC");
    }

    /**
     * Returns folders of type 21 whose remote id starts with pathPrefix, using LIKE with a
     * trailing %.
     */
    private static Cursor queryFoldersByPrefix(Context context, long accountId, String pathPrefix) {

        final ContentResolver resolver = context.getContentResolver();

        String selection = "account_id=?"
                + " AND " + "type=?"
                + " AND " + "remote_id" + " LIKE ?";

        String[] selectionArgs = { Long.toString(accountId),
                String.valueOf(21),
                pathPrefix + "%"};

        return resolver.query(FolderColumns.folderNotifyUri,
                FolderColumns.folderProjection, selection,
                selectionArgs, "remote_id" + " DESC");
    }

    /**
     * Runs three passes in turn: dirty folders, folders with remote id -1, then folders marked
     * deleted. A null cursor skips only that pass, and each cursor is closed even if a revert
     * throws.
     */
    public static void repairFolders(Context context, Account account) {
        // Revert folders still marked dirty
        Cursor getDirtyFolders = queryFoldersByFlag(context, account.id, "dirty");
        if (getDirtyFolders != null) {
            try {
                while (getDirtyFolders.moveToNext()) {
                    FolderValue values = new  FolderValue(getDirtyFolders);
                    // "original name" appears only in the log; revertRename is given no name.
                    revertRenamedFolder(context, account, values, "original name");
                }
            } finally {
                getDirtyFolders.close();
            }
        }
        // Revert folders that have no remote id
        getDirtyFolders = queryFoldersWithoutRemoteId(context, account.id);
        if (getDirtyFolders != null) {
            try {
                while (getDirtyFolders.moveToNext()) {
                    FolderValue values = new FolderValue(getDirtyFolders);
                    // The empty name appears only in the log; revertCreate is given the record's
                    // own name.
                    revertCreatedFolder(context, account, values, "");
                }
            } finally {
                getDirtyFolders.close();
            }
        }
        // Revert folders still marked deleted
        getDirtyFolders = queryFoldersByFlag(context, account.id, "deleted");
        if (getDirtyFolders != null) {
            try {
                while (getDirtyFolders.moveToNext()) {
                    FolderValue values = new FolderValue(getDirtyFolders);
                    revertDeletedFolder(context, account, values);
                }
            } finally {
                getDirtyFolders.close();
            }
        }
    }

    // Logs the failed creation and reverts the folder record
    public static void revertCreatedFolder(Context context, Account account, FolderValue values, String name) {

        Logger2.warn("BBImapPop", "Failed to create folder %s", name);
        FolderRecordReverter.revertFolderCreate(context, account.id, values.id, values.name);
    }

    // Logs the failed deletion and reverts the folder record
    public static void revertDeletedFolder(Context context, Account account, FolderValue values) {
        Logger2.warn("BBImapPop", "failed to delete folder %s", FolderUtils.describeFolder(values));
        FolderRecordReverter.revertDeletedRecord(context, account.id, values.id);
    }

    // Undo the rename of the folder
    public static void revertRenamedFolder(Context context, Account account, FolderValue values, String name) {
        Logger2.warn("BBImapPop", "Failed to rename folder reverting to %s", name);
        // name is used only in the log message.
        FolderRecordReverter.revertNameChange(context, account.id, values.id);
    }
}
