/*
 * Reads folder rows for an account from the folder content provider by remote id, parent URI, type
 * list or sync flag, and turns matching rows into ids, id and type pairs or FolderValue lists. It
 * also hands per-type work to the calendar, contacts, task, note and message helpers. Each query
 * method opens its own cursor, reads it inside try and closes it in finally, so no cursor outlives
 * a call and a null cursor yields the empty or sentinel result. getSyncEnabledFolders and
 * getFoldersByType build the same IN-clause through their private query builders; they differ in
 * the sync_enabled=1 filter and in whether a row is kept by known type or by capability 1.
 * cleanupFolder either deletes one folder's messages or wipes the account's data for a non-email
 * type.
 */
package app.torrarel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the Folder table
 *
 */
public final class FolderUtils {
    /**
     * Used by getIdAndTypeByRemoteId, which looks both columns up by name, so their order here
     * does not matter.
     */
    private static final String[] ID_TYPE_PROJECTION = new String[]{
            "_id",
            "type"
    };
    /**
     * Single-column projection so getIdByRemoteId can read the id at index 0.
     */
    private static final String[] ID_PROJECTION = new String[]{
            "_id"
    };
    /**
     * Used by getRemoteIdTypePairs, which reads both columns by name.
     */
    private static final String[] REMOTE_ID_TYPE_PROJECTION = new String[]{
            "remote_id",
            "type"
    };
    /**
     * Get the unique ID for an existing folder; does not create a new one.
     *
     * @param remoteId
     * @return the id of an existing folder with matching remote ID, or {@link folder.util.FolderUtils#NO_ID} if there is none.
     */
    public static long getIdByRemoteId(Context context, long accountId, String remoteId) {
        // Filters on the account as well as the remote id, so a folder from another account is
        // never returned; if several rows match, only the first is read.
        Cursor cursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                ID_PROJECTION,
                "account_id = ? AND remote_id =? ",
                new String[]{Long.toString(accountId), remoteId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _id, the only column in ID_PROJECTION. Returning from inside try
                    // still runs the finally block, so the cursor is closed on this path too.
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Reached both when the provider returns a null cursor and when no row matches.
        return folder.util.FolderUtils.NO_ID;
    }

    /**
     * Collects the remote_id of every folder whose parent_entity_uri equals uri exactly, not the
     * parent URIs themselves; the list is empty, never null, when the cursor is null or nothing
     * matches.
     */
    public static List<String> getRemoteIdsByParent(Context context, String uri) {
        List<String> parentEntityUris = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri,
                new String[]{
                        "remote_id"
                }, "parent_entity_uri = ?", new String[]{
                        uri
                }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    parentEntityUris.add(cursor.getString(cursor.getColumnIndex("remote_id")));
                }
            } finally {
                cursor.close();
            }
        }
        return parentEntityUris;
    }

    /**
     * Dispatches on folder type to the helper for that kind of data; each case pairs two type
     * codes that share one helper, and any other type falls to MessageUtils.getDirtyFolderIds. For
     * example type 46 or 49 goes to NoteUtils.getDirtyNoteIds, which returns the ids of the
     * account's folders of those two types only when some note needs uploading.
     */
    public static List<Long> getIdsByType(Context context, Account account, int folderType) {
        switch (folderType) {
            case 41:
            case 52:
                return CalendarUtilities.getDirtyCalendarIds(context, account);
            case 42:
            case 51:
                return ContactsSync.getRecordIds(context, account);
            case 43:
            case 50:
                return TaskHelper.getPendingTaskIds(context, account);
            case 46:
            case 49:
                return NoteUtils.getDirtyNoteIds(context, account);
            default:
                return MessageUtils.getDirtyFolderIds(context, account);
        }
    }

    /**
     * Returns null, not folder.util.FolderUtils.NO_ID, when nothing matches, so callers must check for null.
     */
    public static Pair<Long, Integer> getIdAndTypeByRemoteId(Context context, long accountId, String remoteId) {
        // Same filter as getIdByRemoteId, but the pair also carries the folder type, both read by
        // column name.
        Cursor cursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                ID_TYPE_PROJECTION,
                "account_id = ? AND remote_id =? ",
                new String[]{Long.toString(accountId), remoteId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return Pair.create(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("type")));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Get all the sync enabled mailboxes for an account by type
     *
     * @param accountId
     * @param accountType
     */
    public static List<FolderValue> getSyncEnabledFolders(Context context, long accountId, int[] accountType) {
        List<FolderValue> mailboxes = new ArrayList<>();
        Cursor cursor = querySyncEnabledFolders(context.getContentResolver(), accountId, accountType);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // FolderValue is built from the current row, so the cursor must carry the full
                    // folder projection, which querySyncEnabledFolders supplies.
                    FolderValue mailbox = new FolderValue(cursor);
                    // Only add known mailboxes
                    if (folder.util.FolderUtils.isKnownType(mailbox.type)) {
                        mailboxes.add(mailbox);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mailboxes;
    }

    /**
     * Builds a selection of the form account_id=? AND type IN (?,?,...) with one placeholder per
     * entry of accountType, so the type values travel as arguments rather than being pasted into
     * the SQL. For accountId 7 and accountType {1, 4} it yields "account_id=? AND type IN (?,?)"
     * with arguments {"7", "1", "4"}.
     */
    private static Cursor queryFoldersByType(ContentResolver cr, long accountId, int[] accountType) {
        StringBuilder s = new StringBuilder();
        s.append("account_id=? AND type IN (");
        // Slot 0 holds the account id, so the array is one longer than the type list.
        String[] selectId = new String[1 + accountType.length];
        selectId[0] = Long.toString(accountId);
        int index = 0;
        for (int type : accountType) {
            // Only the first placeholder is written without a leading comma.
            if (index == 0) {
                s.append("?");
            } else {
                s.append(",?");
            }
            // Pre-increment writes the types into slots 1 to n, after the account id in slot 0.
            selectId[++index] = Integer.toString(type);
        }
        s.append(")");
        return cr.query(
                FolderContract.FolderColumns.folderNotifyUri,
                folder.util.FolderUtils.FOLDER_PROJECTION,
                s.toString(),
                selectId,
                null/*sortOrder*/);
    }


    /**
     * Returns the paired the folder remote id and type for all folders.
     */
    public static Set<Pair<String, Integer>> getRemoteIdTypePairs(Context context, long accountId) {
        // A set, so rows with the same remote id and type collapse to one entry; Pair equality
        // compares both members.
        Set<Pair<String, Integer>> folderAndFolderTypePairs = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri,
                REMOTE_ID_TYPE_PROJECTION,
                "account_id = ?", new String[]{Long.toString(accountId)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    folderAndFolderTypePairs.add(Pair.create(cursor.getString(cursor.getColumnIndex("remote_id")), cursor.getInt(cursor.getColumnIndex("type"))));
                }
            } finally {
                cursor.close();
            }
        }
        return folderAndFolderTypePairs;
    }

    /**
     * Same placeholder scheme as queryFoldersByType with sync_enabled=1 put in front, giving for
     * example "sync_enabled=1 AND account_id=? AND type IN (?,?)"; the argument array layout is
     * identical because the added condition has no placeholder.
     */
    private static Cursor querySyncEnabledFolders(ContentResolver cr, long accountId, int[] accountType) {
        StringBuilder s = new StringBuilder();
        s.append("sync_enabled=1 AND ");
        s.append("account_id=? AND type IN (");
        String[] selectId = new String[1 + accountType.length];
        selectId[0] = Long.toString(accountId);
        int index = 0;
        for (int type : accountType) {
            if (index == 0) {
                s.append("?");
            } else {
                s.append(",?");
            }
            selectId[++index] = Integer.toString(type);
        }
        s.append(")");
        return cr.query(
                FolderContract.FolderColumns.folderNotifyUri,
                folder.util.FolderUtils.FOLDER_PROJECTION,
                s.toString(),
                selectId,
                null/*sortOrder*/);
    }

    /**
     * Return a list of the syncable mail boxes for the current account.
     *
     * @return valid mail boxes, possibly empty
     */
    public static List<FolderValue> getFolders(Context context, long accountId) {
        ArrayList<FolderValue> mailboxes = new ArrayList<>();
        // Rows come from the shared helper's cursor, and of those only the ones whose FolderValue
        // reports capability 1 are returned.
        Cursor cursor = folder.util.FolderUtils.getSyncEnabledFolderCursor(context.getContentResolver(), accountId);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    FolderValue mailbox = new FolderValue(cursor);
                    boolean syncable = mailbox.hasCapability(1);
                    if (syncable) {
                        mailboxes.add(mailbox);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mailboxes;
    }

    /**
     * Get all the mailboxes for an account by type
     *
     * @param accountId
     * @param accountType
     */
    public static List<FolderValue> getFoldersByType(Context context, long accountId, int[] accountType) {
        List<FolderValue> mailboxes = new ArrayList<>();
        // Unlike getSyncEnabledFolders, no sync_enabled condition is applied, and rows are kept by
        // capability 1 instead of by known type.
        Cursor cursor = queryFoldersByType(context.getContentResolver(), accountId, accountType);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    FolderValue mailbox = new FolderValue(cursor);
                    boolean syncable = mailbox.hasCapability(1);
                    if (syncable) {
                        mailboxes.add(mailbox);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mailboxes;
    }

    /**
     * Checks whether the first folder of the account with the given remote id has type 5.
     *
     * @param context the context to use
     * @param accountId the id of the account
     * @param parentServerId the remote id of the folder
     * @return true if that folder has type 5, false otherwise or if there is no such folder
     */
    public static boolean hasTypeByRemoteId(final Context context, long accountId, String parentServerId) {
        // A null remote id cannot match, so the provider is not queried at all.
        if (parentServerId == null) {
            return false;
        }

        final Cursor cursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                new String[]{
                        "_id",
                        "type"},
                "account_id = ? AND remote_id =? ",
                new String[]{String.valueOf(accountId), parentServerId}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    // Column 1 is type, the second column of the inline projection; only the first
                    // matching row is checked.
                    if (cursor.getInt(1) == 5) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Remove the messages of an email folder, or the account's data of the folder's type
     *
     * @param folderType
     * @param folderId
     * @param accountId
     * @param accountName
     */
    public static void cleanupFolder(Context context, int folderType, long folderId, long accountId, String accountName) {
        // Email types lose only the messages of this one folder. The other listed types wipe all
        // of the account's data of that kind, and a type that is neither email nor listed falls
        // through the switch with nothing deleted.
        if (folder.util.FolderUtils.isEmailType(folderType)) {
            deleteMessagesInFolder(context, folderId);
        } else {
            switch (folderType) {
                case 42:
                    // Contacts and calendar data are wiped by account name, tasks and notes by
                    // account id.
                    ContactsSync.wipeContacts(context, accountName, "com.garrobex.ews");
                    break;
                case 41:
                    CalendarUtilities.wipeAccount(context, accountName);
                    break;
                case 43:
                    TaskHelper.wipeTaskContents(context, accountId);
                    break;
                case 46:
                    NoteUtils.wipeNoteContents(context, accountId);
                    break;
            }
        }
    }

    /**
     * Delete the messages in the given folder
     *
     * @param folderId the folder whose messages are deleted
     */
    static void deleteMessagesInFolder(Context context, Long folderId) {
        // Deletes by folder_id alone, with no account condition; the count returned by the
        // provider is only logged.
        int deletedCount = context.getContentResolver().delete(
                MessageContract.MessageTable.messageUri,
                "folder_id = ?",
                new String[]{
                        Long.toString(folderId)
                });
        Logger2.info("EWS-EAS", "Deleted %d messages in folder %d", deletedCount, folderId);
    }
}
