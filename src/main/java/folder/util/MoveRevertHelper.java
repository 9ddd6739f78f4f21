package folder.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.html.Entity2;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains helper methods for pending message moves.
 *
 */
public final class MoveRevertHelper {

    /**
     * Clear the sync2 column of the moved message.
     * @param resolver - ContentResolver
     * @param move - the move to be cleared
     */
    private static void clearMovePending(ContentResolver resolver, PendingMove move) {
        // With sync2 null the row drops out of the "sync2 is not null" pending query. folder_id is
        // untouched, so the message stays in its current folder.
        ContentValues values = new ContentValues(1);
        values.putNull("sync2");
        resolver.update(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI,
                move.getId(), true), values, null, null);
    }

    /**
     * Get a list of all pending moves for the specified account.
     *
     * @param context     - The Android application context.
     * @param accountKey - the account
     */
    public static ArrayList<PendingMove> getPendingMoves(Context context, long accountKey) {
       // Same as queryPendingMoves without reading the sync5 column.
       return queryPendingMoves(context, accountKey, false);
    }

    /**
     * Get a list of all pending moves for the specified account.
     *
     * @param context     - The Android application context.
     * @param accountKey - the account
     * @param includeSyncData - whether to read the sync5 column into each move
     * @return the moves whose folders are known on the server, or null if there are none.
     */
    public static ArrayList<PendingMove> queryPendingMoves(Context context, long accountKey,
           boolean includeSyncData) {
        ContentResolver resolver = context.getContentResolver();

        ArrayList<PendingMove> moves = new ArrayList<>();
        // Keyed by folder id, with the server id as value once resolved and null until then.
        // Source and destination ids share the map, so repeated folders are resolved once.
        HashMap<Long, String> folderIds = new HashMap<>();

        Cursor moveCursor = resolver.query(
                MessageContract.MessageTable.PENDING_MOVE_URI,
                MoveColumns.PROJECTION,
                "sync2 is not null and account_id=?",
                new String[] {Long.toString(accountKey)},
                null);
        if (moveCursor == null) {
            if (moveCursor != null) {
                moveCursor.close();
            }
            // A null cursor gives null, the same result as having no valid moves.
            return null;
        }
        try {
            readMoves(moveCursor, moves, folderIds, includeSyncData);
        } finally {
            moveCursor.close();
        }

        // Starts as a copy with every value null; resolution fills in the sync3 value of each
        // folder that has a server id.
        HashMap<Long, String> mailboxServerIds = new HashMap<>();
        mailboxServerIds.putAll(folderIds);
        // Folders that are not found or have no remote id keep null in both maps. resolveMoves
        // treats that as not being on the server.
        resolveFolderServerIds(resolver, folderIds, mailboxServerIds);

        ArrayList<PendingMove> localMoves = new ArrayList<>(moves.size());
        int failedMoves = resolveMoves(context, moves, folderIds, mailboxServerIds, localMoves);
        if (failedMoves != 0) {
            Logger2.warningFormat(BuildFlags.TAG, "%d message(s) will not be moved", failedMoves);
        }
        // Callers get null, never an empty list, when no move can go ahead.
        return localMoves.isEmpty() ? null : localMoves;
    }

    /**
     * Process the Cursor records, building the list of moves, remembering folder IDs to be resolved.
     * @param moveCursor -the contents of the pending moves table.
     * @param moves - the list to be populated.
     * @param folderIds - list of folder IDs to be resolved.
     */
    private static void readMoves(Cursor moveCursor, ArrayList<PendingMove> moves, HashMap<Long, String> folderIds, boolean includeSyncData) {
        // CREATED holds the sync2 column (source folder, where a revert returns the message) and
        // UPDATED holds folder_id (destination).
        while (moveCursor.moveToNext()) {
            long id = moveCursor.getLong(MoveColumns.ID);
            String name = moveCursor.getString(MoveColumns.NAME);
            long created = moveCursor.getLong(MoveColumns.CREATED);
            long updated = moveCursor.getLong(MoveColumns.UPDATED);
            if (includeSyncData) {
                // Index 4 is sync5 in MoveColumns.PROJECTION; reordering the projection means
                // updating this index and the constants.
                String syncData = moveCursor.getString(4);
                moves.add(new PendingMove(id, name, created, updated, syncData));
            } else {
                moves.add(new PendingMove(id, name, created, updated));
            }

            // Populate the folder IDs to be resolved. The value will be set to null for now
            folderIds.put(created, null);
            folderIds.put(updated, null);
        }
    }

    /**
     * Loop through the list of moves, finding each destination folder and add the move to the new list, if the server IDs are
     * known for both folders.
     *
     * @param context - the Android application context
     * @param moves - list of moves to be processed.
     * @param folderIds - map of folder ids.
     * @param mailboxServerIds - map of server IDs
     * @param localMoves - the list of moves to be populated.
     * @return the number of moves that were not added.
     */
    private static int resolveMoves(Context context, ArrayList<PendingMove> moves,
            HashMap<Long, String> folderIds, HashMap<Long, String> mailboxServerIds,
            ArrayList<PendingMove> localMoves) {
        int failedMoves = 0;
        for (PendingMove move : moves) {
            // The source server id goes into summary, the destination server id into mimeType, and
            // the destination sync3 value into url.
            move.setSummary(folderIds.get(move.getCreated()));
            move.setMimeType(folderIds.get(move.getUpdated()));
            move.setUrl(mailboxServerIds.get(move.getUpdated()));

            final String orderKey = move.getName();
            // Checks run in this order. A missing message server id or identical folders only
            // clear sync2; only an unresolved folder reverts the message. Example: source 5 and
            // destination 5 are cleared even if folder 5 has no server id.
            if (orderKey == null || orderKey.length() == 0) {
                // No server id, so simply clear the move metadata.
                clearMovePending(context.getContentResolver(), move);
                ++failedMoves;
            } else if (move.getCreated() == move.getUpdated()) {
                // Both folders are the same, so simply clear the move metadata.
                clearMovePending(context.getContentResolver(), move);
                ++failedMoves;
            } else if (move.getSummary() == null || move.getMimeType() == null) {
                // One of the two folders is not on the server, so the move cannot be completed.
                // Revert the message back to the source folder.
                revertMove(context, move);
                ++failedMoves;
            } else {
                localMoves.add(move);
            }
        }
        return failedMoves;
    }

    /**
     * Revert the pending move and restore the state flags of the message.
     * @param context - the application context.
     * @param move - the move record.
     */
    private static void revertMove(Context context, PendingMove move) {
        try {
            ContentValues localValues = new ContentValues(3);
            localValues.putNull("sync2");
            // The message goes back to the source folder id held in sync2, and sync2 is cleared in
            // the same update.
            localValues.put("folder_id", move.getCreated());
            FolderValue folder = FolderValue.findById(context, move.getCreated(), true);
            if (folder == null) {
                // The source folder no longer exists, so leave the message where it is.
                clearMovePending(context.getContentResolver(), move);
                return;
            }
            MessageValue message = MessageValue.loadById(context, move.getId(), true);
            long[] flagMasks = MessageValue.computeFlagMasks(folder.type, message.isDraft());

            // Bits of mask 1 are cleared before bits of mask 0 are set, so a bit in both masks
            // ends up set.
            message.clearStateFlags(flagMasks[1]);
            message.markStateSet(flagMasks[0]);
            // The new state is computed only in memory and reaches the row only through this
            // update.
            localValues.put("state", message.getState());

            context.getContentResolver().update(SyncUriBuilder.buildIdUri(
                    MessageContract.MessageTable.CONTENT_URI, move.getId(), true), localValues, null, null);
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, e, "Unable to revert message move");
        }
    }

    /**
     * Convert a list of folder IDs into a list of mailbox server IDs.
     *
     * @param resolver - content resolver
     * @param folderIds - folder IDs
     * @param mailboxServerIds - mailbox server IDs
     */
    private static void resolveFolderServerIds(ContentResolver resolver, HashMap<Long, String> folderIds,
            HashMap<Long, String> mailboxServerIds) {
        String[] projection = new String[] { "remote_id", "sync3" };
        // Values of existing keys are replaced during the keySet iteration, which HashMap allows.
        // Adding a key here would fail. Each folder costs one query.
        for (Long folderId : folderIds.keySet()) {
            // For each folder ID, find the mailbox
            Cursor cursor = resolver.query(FolderContract.FolderColumns.folderNotifyUri, projection, "_id=?",
                    new String[] { String.valueOf(folderId) }, null);
            if (cursor == null) {
                Logger2.errorFormat(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
                continue;
            }
            try {
                if (cursor.moveToFirst()) {
                    // The folderId is valid, so read in the server ID
                    String serverId = cursor.getString(cursor.getColumnIndex("remote_id"));
                    // The entry stays null, so every move touching this folder will be reverted.
                    if (TextUtils.isEmpty(serverId)) {
                        // This means that the folder is specified, but not on the server, so we cannot move
                        Logger2.warningFormat(BuildFlags.TAG,
                                "Folder %d does not have a server id for a message move - ignoring the related moves",
                                folderId);
                        continue;
                    }
                    // The sync3 value may be null; resolveMoves does not check it when deciding
                    // whether a move goes ahead.
                    String url = cursor.getString(cursor.getColumnIndex("sync3"));
                    folderIds.put(folderId, serverId);
                    mailboxServerIds.put(folderId, url);
                } else {
                    Logger2.warningFormat(BuildFlags.TAG, "Folder %d not found for a message move - ignoring the related moves",
                            folderId);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Reverts the given pending moves.
     *
     * @param context - The Android application context.
     * @param moves - pending moves.
     */
    public static void revertMoves(Context context, ArrayList<PendingMove> moves) {
        // Each move is reverted on its own; a failure on one does not stop the rest.
        for (PendingMove move: moves) {
            revertMove(context, move);
        }
    }

    /**
     * Clears the given pending moves.
     *
     * @param resolver - The Android content resolver.
     * @param moves - pending moves.
     */
    public static void clearMoves(ContentResolver resolver, ArrayList<PendingMove> moves) {
        // Only sync2 is cleared; messages stay in their current folders.
        for (PendingMove move: moves) {
            clearMovePending(resolver, move);
        }
    }

    /**
     * Simple entity object.
     */
    public static class PendingMove extends Entity2 {

        /**
         * Constructor.
         * @param moveId id of the message.
         * @param messageKey server id of the message.
         * @param revert folder ID.
         * @param target folder ID.
         */
        public PendingMove(long moveId, String messageKey, long revert, long target) {
            // Arguments go to Entity2 in the order message id, message server id, source folder
            // id, destination folder id.
            super(moveId, messageKey, revert, target);
        }

        /**
         * Constructor.
         * @param moveId id of the message.
         * @param messageKey server id of the message.
         * @param revert folder ID.
         * @param target folder ID.
         * @param syncData value of the sync5 column.
         */
        public PendingMove(long moveId, String messageKey, long revert, long target, String syncData) {
            super(moveId, messageKey, revert, target, syncData);
        }
    }

    /**
     * Columns from Message used to determine the moves for a folder.
     */
    private interface MoveColumns {
        /** The move projection. */
        public static final String[] PROJECTION = new String[] {
                "_id",
                "remote_id",
                "sync2",
                "folder_id",
                "sync5"
        };

        /** The position of the ID in the move projection. */
        public static final int ID = 0;
        /** The position of the name in the move projection. */
        public static final int NAME = 1;
        /** The position of the revert ID in the move projection. */
        public static final int CREATED = 2;
        /** The position of the update ID in the move projection. */
        public static final int UPDATED = 3;
    }
}
