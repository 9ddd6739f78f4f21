package app.taskmove;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.html.Entity2;

import com.garrobex.task.provider.TaskContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utilities class for the synchronization of moved tasks.
 *
 */
public final class TaskMoveSync {

    /**
     * Sets the sync2 field of the given task back to its current mailbox key.
     *
     * @param resolver the {@code ContentResolver} to use for the update
     * @param task holding data for the sync flag update
     */
    private static void setSyncFlag(final ContentResolver resolver, final MovedTask task) {
        // Once sync2 equals the mailbox key the task no longer matches the move where clause
        final ContentValues values = new ContentValues(1);
        // The update goes through the sync item URI for this task id, so the row is changed by id
        // and no selection is passed.
        values.put("sync2", task.getUpdated());
        resolver.update(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, task.getId(), true), values, null, null);
    }

    /**
     * Returns a list containing all the tasks that have to be moved to a different folder, if any.
     *
     * @param context the {@code Context}
     * @param accountId identifying the account to consider when searching for movable tasks
     * @return an {@code ArrayList<MovedTask>} containing movable task data or {@code null}
     */
    public static ArrayList<MovedTask> getMovableTasks(final Context context, final long accountId) {
        // Without sync4, each MovedTask is built with the four-argument constructor.
        return queryMovableTasks(context, accountId, false);
    }

    /**
     * Returns a list containing all the tasks that have to be moved to a different folder, if any.
     *
     * @param context the {@code Context}
     * @param accountId identifying the account to consider when searching for movable tasks
     * @param retrieveSync4 {@code true} to include retrieving sync4 task field, {@code false} otherwise
     * @return an {@code ArrayList<MovedTask>} containing movable task data or {@code null}
     */
    public static ArrayList<MovedTask> queryMovableTasks(final Context context,
            final long accountId, final boolean retrieveSync4) {
        final ContentResolver resolver = context.getContentResolver();
        final ArrayList<MovedTask> tasks = new ArrayList<>();
        final HashMap<Long, String> folders = new HashMap<>();
        // Selects this account's tasks whose sync2 is set and differs from mailboxKey; each is a
        // pending move from the sync2 folder to the mailboxKey folder.
        try (Cursor query = resolver.query(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true),
                TaskColumns.PROJECTION, TaskColumns.MOVE_WHERE_CLAUSE,
                new String[] { Long.toString(accountId) }, null /* sort order */)) {
            // A null cursor returns null, the same result as finding nothing to move, so callers
            // cannot tell the two cases apart.
            if (query == null) {
                return null;
            }
            readTasks(query, tasks, folders, retrieveSync4);
        }
        // Starts with the same keys as folders, all mapped to null; entries for folders that fail
        // to resolve stay null.
        final HashMap<Long, String> folderSync3Ids = new HashMap<>();
        folderSync3Ids.putAll(folders);
        // Afterwards folders maps each folder id to its remote_id, or still to null when the
        // folder was missing or had no server id.
        resolveFolderIds(resolver, folders, folderSync3Ids);
        final ArrayList<MovedTask> movedTasks = new ArrayList<>(tasks.size());
        final int skippedMoves = resolveMoves(resolver, tasks, folders, folderSync3Ids, movedTasks);
        if (skippedMoves != 0) {
            Logger2.warn(Logger2.TAG, "%d task(s) will not be moved", skippedMoves);
        }
        // An empty result is returned as null, so callers must null-check rather than test
        // isEmpty.
        return movedTasks.isEmpty() ? null : movedTasks;
    }

    /**
     * Reads the tasks returned by the passed {@code cursor} and collects them and the necessary
     * folder references (folder ids).
     */
    private static void readTasks(final Cursor cursor, final ArrayList<MovedTask> tasks,
            final HashMap<Long, String> folders, final boolean retrieveSync4) {
        while (cursor.moveToNext()) {
            final long taskId = cursor.getLong(TaskColumns.TASK_ID_INDEX);
            final String serverId = cursor.getString(TaskColumns.TASK_SERVER_ID_INDEX);
            final long createdFolderId = cursor.getLong(TaskColumns.TASK_CREATED_FOLDER_ID_INDEX);
            final long updatedFolderId = cursor.getLong(TaskColumns.TASK_UPDATED_FOLDER_ID_INDEX);
            if (retrieveSync4) {
                final String sync4 = cursor.getString(TaskColumns.TASK_SYNC4_INDEX);
                tasks.add(new MovedTask(taskId, serverId, createdFolderId, updatedFolderId, sync4));
            } else {
                tasks.add(new MovedTask(taskId, serverId, createdFolderId, updatedFolderId));
            }
            // Each distinct folder id is collected once, with null marking it unresolved; two
            // tasks both moving from folder 5 to 7 yield just the keys 5 and 7.
            folders.put(createdFolderId, null);
            folders.put(updatedFolderId, null);
        }
    }

    /**
     * Resolves what the actual moves have to be and adds them to a separate list.
     */
    private static int resolveMoves(final ContentResolver resolver,
            final ArrayList<MovedTask> tasks, final HashMap<Long, String> folders,
            final HashMap<Long, String> folderSync3Ids, final ArrayList<MovedTask> movedTasks) {
        int skippedMoves = 0;
        for (final MovedTask task : tasks) {
            // summary gets the source folder's server id, mimeType the destination's server id,
            // and url the destination's sync3 value.
            task.setSummary(folders.get(task.getCreated()));
            task.setMimeType(folders.get(task.getUpdated()));
            task.setUrl(folderSync3Ids.get(task.getUpdated()));
            // A task with no server id, or whose two folder ids are equal, has nothing to move;
            // its sync2 is reset to the mailbox key so it stops matching.
            if (task.getName() == null || (task.getName().length() == 0)
                    || (task.getCreated() == task.getUpdated())) {
                setSyncFlag(resolver, task);
                skippedMoves++;
            } else if ((task.getSummary() == null)
                    || (task.getMimeType() == null)) {
                // If either folder lacks a server id, the task is put back into its sync2 folder
                // instead, which also makes sync2 equal mailboxKey.
                setMailboxKey(resolver, task);
                skippedMoves++;
            } else {
                movedTasks.add(task);
            }
        }
        // Counts both kinds of skipped task; only tasks added to movedTasks are returned.
        return skippedMoves;
    }

    /**
     * Applies a mailbox key modification to the given task in order to move it to a different mailbox.
     *
     * @param resolver the {@code ContentResolver} to use for the update
     * @param task holding data for the mailbox key update
     */
    private static void setMailboxKey(final ContentResolver resolver, final MovedTask task) {
        // Both fields take the folder id read from the task's sync2 field
        final ContentValues values = new ContentValues(2);
        // With sync2 and mailboxKey equal afterwards, the task no longer matches
        // MOVE_WHERE_CLAUSE.
        values.put("sync2", task.getCreated());
        values.put("mailboxKey", task.getCreated());
        resolver.update(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, task.getId(), true), values, null, null);
    }

    /**
     * Utility function that resolves and annotates to their matching entry's values the folder
     * ids provided in a {@code map}.
     * @param resolver the {@code ContentResolver} to use for the folder properties resolution
     * @param folders the only {@code Map} containing folder ids on entry
     * @param folderSync3Ids the {@code Map} that will be holding the required folder properties
     *                       resolved from the provided folder ids in {@code folders}
     */
    private static void resolveFolderIds(final ContentResolver resolver,
            final HashMap<Long, String> folders, final HashMap<Long, String> folderSync3Ids) {
        final String[] projection = new String[] { "remote_id", "sync3" };
        // Only values of existing keys are replaced during this loop; adding a new key here would
        // be a structural change and make the keySet iterator fail.
        for (final Long currentKey : folders.keySet()) {
            // One query is run per distinct folder id.
            try (Cursor queriedFolder = resolver.query(FolderContract.FolderColumns.folderNotifyUri,
                    projection, PARENT_FOLDER_WHERE_CLAUSE,
                    new String[] { String.valueOf(currentKey) }, null /* sort order */)) {
                // With a null cursor the folder's entry stays null, so its tasks are later
                // reverted by setMailboxKey.
                if (queriedFolder == null) {
                    Logger2.error(Logger2.TAG, "%s - null database cursor", Logger2.callerName());
                } else {
                    if (queriedFolder.moveToFirst()) {
                        final String serverId = queriedFolder.getString(queriedFolder.getColumnIndex(
                                "remote_id"));
                        // An empty remote_id is handled like a missing folder: the entry stays
                        // null.
                        if (TextUtils.isEmpty(serverId)) {
                            Logger2.warn(Logger2.TAG, "Folder %d does not have a server id for a task move"
                                    + " - ignoring the related moves", currentKey);
                            // Without a folder server id the related task moves are ignored
                            continue;
                        }
                        // sync3 is not checked and may be stored as null; only remote_id decides
                        // whether the related moves go ahead.
                        final String folderSync3Id = queriedFolder.getString(queriedFolder
                                .getColumnIndex("sync3"));
                        folders.put(currentKey, serverId);
                        folderSync3Ids.put(currentKey, folderSync3Id);
                    } else {
                        Logger2.warn(Logger2.TAG, "Folder %d not found for a task move"
                                + " - ignoring the related moves", currentKey);
                    }
                }
            }
        }
    }

    /**
     * Applies mailbox key modifications to the given list of tasks.
     *
     * @param resolver the {@code ContentResolver} to use for the update
     * @param tasks is an {@code ArrayList<MovedTask>} collecting all the needed
     *              data for the task mailbox key updates
     */
    public static void applyMailboxMoves(final ContentResolver resolver,
            final ArrayList<MovedTask> tasks) {
        // Each task gets mailboxKey and sync2 set to its sync2 folder id, returning it to that
        // folder.
        for (final MovedTask task : tasks) {
            setMailboxKey(resolver, task);
        }
    }

    /**
     * Sets the sync2 field of each given task back to its current mailbox key.
     *
     * @param resolver the {@code ContentResolver} to use for the update
     * @param tasks an {@code ArrayList<MovedTask>} holding data for the sync flags to be applied
     */
    public static void applySyncFlags(final ContentResolver resolver,
            final ArrayList<MovedTask> tasks) {
        // Each task's sync2 becomes its mailbox key, so it keeps its current folder and stops
        // matching the move query.
        for (final MovedTask task : tasks) {
            setSyncFlag(resolver, task);
        }
    }

    /**
     * An {@code Entity2} specialization for task items.
     */
    public static class MovedTask extends Entity2 {

        /**
         * A constructor taking as input the entity data.
         *
         * @param id represents the entity object id
         * @param name represents the task server id
         * @param created holds the folder id stored in the task's sync2 field
         * @param updated holds the task's current mailbox key
         */
        public MovedTask(final long id, final String name, final long created, final long updated) {
            super(id, name, created, updated);
        }

        /**
         * A constructor taking as input the entity data.
         *
         * @param id represents the entity object id
         * @param name represents the task server id
         * @param created holds the folder id stored in the task's sync2 field
         * @param updated holds the task's current mailbox key
         * @param sync4 holds the sync4 task field
         */
        public MovedTask(final long id, final String name, final long created, final long updated,
                final String sync4) {
            super(id, name, created, updated, sync4);
        }
    }

    /**
     * Interface that holds the projection and indexes for Task Cursor.
     */
    private interface TaskColumns {
        /**
         * A projection containing all the columns of interest for task items.
         */
        String[] PROJECTION = { "_id", "syncServerId", "sync2", "mailboxKey", "sync4" };
        /**
         * Projection field indexes.
         */
        int TASK_ID_INDEX = 0;
        /**
         * Each index must equal the column's position in PROJECTION.
         */
        int TASK_SERVER_ID_INDEX = 1;
        int TASK_CREATED_FOLDER_ID_INDEX = 2;
        int TASK_UPDATED_FOLDER_ID_INDEX = 3;
        /**
         * sync4 is always in the projection but is read only when retrieveSync4 is true.
         */
        int TASK_SYNC4_INDEX = 4;
        /**
         * The where clause used for detecting moved tasks.
         */
        String MOVE_WHERE_CLAUSE = "sync2 IS NOT NULL AND sync2!=mailboxKey AND accountKey=?";
    }

    /**
     * The where clause selecting a folder by its id.
     */
    static final String PARENT_FOLDER_WHERE_CLAUSE = "_id=?";
}
