/*
 * Finds notes of one account whose pending folder (sync2) differs from their current folder
 * (mailboxKey), looks up the server id and sync3 value of each folder involved, and returns the
 * notes whose move can be sent to a server. queryNotesToMove reads the notes, then loadFolderInfo
 * fills the folder maps, then moveNotes sorts each note into the result or resolves it locally in
 * the provider. Callers later pass the returned list to applyMailboxKeys to confirm the moves or
 * to applySync2 to revert them.
 */
package notes.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.UriUtils;
import app.html.Entity2;
import com.garrobex.note.provider.NoteContract;

/**
 * Utility methods for detecting the notes which must be moved to another folder and for confirming or undoing
 * those moves.
 */
public final class NoteMover {

    /**
     * Writes the current folder id, carried in updated, back into sync2, so sync2 equals
     * mailboxKey and the note no longer matches the move query; this reverts a pending move.
     */
    private static void updateSync2(final ContentResolver cr, final NoteSyncItem item) {
        final ContentValues values = new ContentValues(1);
        values.put("sync2", item.getUpdated());
        cr.update(UriUtils.buildSyncUri(NoteContract.NOTES_URI, item.getId(), true), values, null, null);
    }

    /**
     * Column order matters because readNotes reads columns by position 0 to 4; reordering this
     * array changes which value lands in each NoteSyncItem field.
     */
    private interface MoveColumns {
        String[] PROJECTION = new String[]{"_id", "syncServerId", "sync2", "mailboxKey", "sync4"};
    }

    /**
     * Entity2 fields are reused as readNotes builds them: name holds the note's server id, created
     * the target folder id from sync2, updated the current folder id from mailboxKey, and src the
     * sync4 value when requested; moveNotes later puts folder server ids in summary and mimeType
     * and the current folder's sync3 in url.
     */
    public static class NoteSyncItem extends Entity2 {
        public NoteSyncItem(final long id, final String name, final long created, final long updated) {
            super(id, name, created, updated);
        }

        public NoteSyncItem(final long id, final String name, final long created, final long updated, final String src) {
            super(id, name, created, updated, src);
        }
    }

    /**
     * Queries and returns notes of the given account which have a server id and should be moved, together with the
     * server ids of the folders involved.
     *
     * @param context A valid {@code Context} instance.
     *
     * @param account Account id to filter notes on.
     *
     * @return {@code NoteSyncItem} instances which must be moved, or {@code null} if there are none.
     */
    public static ArrayList<NoteSyncItem> getNotesToMove(final Context context, final long account) {
        return queryNotesToMove(context, account, false);
    }

    /**
     * Works like getNotesToMove, but when syncUri is true each item also carries the note's sync4
     * column as src; it returns null rather than an empty list when no note is kept.
     */
    public static ArrayList<NoteSyncItem> queryNotesToMove(Context context, long account, boolean syncUri) {
        final ContentResolver cr = context.getContentResolver();
        final ArrayList<NoteSyncItem> notes = new ArrayList<>();
        final HashMap<Long, String> folderData = new HashMap<>();

        final Cursor c = cr.query(UriUtils.buildSyncUri(NoteContract.NOTES_URI, true), MoveColumns.PROJECTION,
                "sync2 IS NOT NULL " + "AND " +
                        "sync2 != mailboxKey " +
                        "AND accountKey=?", new String[]{Long.toString(account)}, null
        );
        if (c == null) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        try {
            readNotes(c, notes, folderData, syncUri);
        } catch (final Throwable throwable) {
            try {
                c.close();
            } catch (final Throwable throwable1) {
                throwable.addSuppressed(throwable1);
            }
            throw throwable;
        }
        c.close();
        // Starts as a copy of the folder ids with null values; loadFolderInfo replaces a value
        // only for folders found with a server id, so a null here means that folder's sync3 was
        // never loaded.
        final HashMap<Long, String> folderNotifyUris = new HashMap<>();
        folderNotifyUris.putAll(folderData);
        loadFolderInfo(cr, folderData, folderNotifyUris);

        ArrayList<NoteSyncItem> mItems = new ArrayList<>(notes.size());
        // Notes that cannot be sent are already rewritten in the provider inside moveNotes and are
        // only counted here.
        final int discardedCount = moveNotes(cr, notes, folderData, folderNotifyUris, mItems);
        if (discardedCount != 0) {
            Logger2.warn(Logger2.TAG, "%d note(s) will not be moved", discardedCount);
        }
        if (!mItems.isEmpty()) {
            return mItems;
        }
        return null;
    }

    // Collects the notes and the ids of every folder they reference; folder server ids are filled in later.
    private static void readNotes(final Cursor c, final ArrayList<NoteSyncItem> notes, final HashMap<Long, String> to, final boolean syncUri) {
        long noteId;
        while (c.moveToNext()) {
            noteId = c.getLong(0);
            final String remoteId = c.getString(1);
            final long targetFolderId = c.getLong(2);
            final long oldFolderId = c.getLong(3);

            if (syncUri) {
                final String sourceId = c.getString(4);
                notes.add(new NoteSyncItem(noteId, remoteId, targetFolderId, oldFolderId, sourceId));
            } else {
                notes.add(new NoteSyncItem(noteId, remoteId, targetFolderId, oldFolderId));
            }

            // A folder shared by many notes is stored once, so loadFolderInfo queries each
            // distinct folder a single time; values stay null until a server id is found.
            to.put(targetFolderId, null);
            to.put(oldFolderId, null);
        }
    }

    private static int moveNotes(final ContentResolver cr, final ArrayList<NoteSyncItem> notes, final HashMap<Long, String> targetFolderUids, HashMap<Long, String> targetFolders, ArrayList<NoteSyncItem> mItems) {
        int discardedCount = 0;

        for (final NoteSyncItem note : notes) {
            // summary and mimeType receive the server ids of the target and current folders; a
            // null means that folder was missing or had no server id.
            note.setSummary(targetFolderUids.get(note.getCreated()));
            note.setMimeType(targetFolderUids.get(note.getUpdated()));
            note.setUrl(targetFolders.get(note.getUpdated()));


            // A note with no server id, or whose target equals its current folder, has nothing to
            // move on a server, so its pending move is reverted and counted as discarded.
            if (TextUtils.isEmpty(note.getName()) || note.getCreated() == note.getUpdated()) {
                updateSync2(cr, note);
                discardedCount++;
            } else if (note.getSummary() != null && note.getMimeType() != null) {
                mItems.add(note);
            } else {
                // One of the folders lacks a server id, so the move is kept only locally: sync2
                // and mailboxKey both become the target folder, which also drops the note from
                // later move queries.
                updateMailboxKey(cr, note);
                discardedCount++;
            }
        }
        return discardedCount;
    }

    private static void updateMailboxKey(final ContentResolver cr, final NoteSyncItem item) {
        final ContentValues values = new ContentValues(2);
        values.put("sync2", item.getCreated());
        values.put("mailboxKey", item.getCreated());
        cr.update(UriUtils.buildSyncUri(NoteContract.NOTES_URI, item.getId(), true), values, null, null);
    }

    private static void loadFolderInfo(final ContentResolver cr, final HashMap<Long, String> from,
                                             final HashMap<Long, String> to) {
        final String[] projection = {"remote_id", "sync3"};
        // Putting a key that is already present is not a structural change, so replacing values
        // while iterating keySet does not break the iteration.
        for (final Long folderId : from.keySet()) {
            final Cursor c = cr.query(FolderContract.FolderColumns.folderUri, projection, "_id=?", new
                    String[]{String.valueOf(folderId)}, null);
            if (c == null) {
                Logger2.error(Logger2.TAG, "%s - null database cursor", Logger2.callerName());
                continue;
            }

            try {
                if (c.moveToFirst()) {
                    final String folderUid = c.getString(c.getColumnIndex("remote_id"));
                    // The map value stays null, which makes moveNotes resolve locally every note
                    // that touches this folder.
                    if (TextUtils.isEmpty(folderUid)) {
                        Logger2.warn(Logger2.TAG, "Folder %d does not have a server id for a note move - ignoring the " +
                                "related moves", folderId);
                        continue;
                    }
                    final String folderNotifyUri = c.getString(c.getColumnIndex("sync3"));
                    from.put(folderId, folderUid);
                    to.put(folderId, folderNotifyUri);
                    continue;
                }
                Logger2.warn(Logger2.TAG, "Folder %d not found for a note move - ignoring the related moves", folderId);
            } finally {
                c.close();
            }
        }
    }

    /**
     * Confirms moves: each item's target folder id becomes both its sync2 and its mailboxKey.
     */
    public static void applyMailboxKeys(final ContentResolver cr, ArrayList<NoteSyncItem> mItems) {
        for (NoteSyncItem item : mItems) {
            updateMailboxKey(cr, item);
        }
    }

    /**
     * Reverts moves: each item's sync2 is set back to its current folder id.
     */
    public static void applySync2(final ContentResolver cr, ArrayList<NoteSyncItem> mItems) {
        for (NoteSyncItem item : mItems) {
            updateSync2(cr, item);
        }
    }
}
