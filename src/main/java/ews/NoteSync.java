/*
 * Lookups between the local notes provider and Exchange notes. findNote and findNoteId locate a
 * local note by its server id within one account, and reloadNote fetches a note from the server
 * again. Both local lookups go through a sync-adapter URI and read only the first matching row.
 */
package ews;

import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.mail.Message2;

import com.garrobex.note.provider.NoteContract;

import exchange.ews.EwsClient;
import exchange.ews.ExtendedPropertyDefinition;
import exchange.ews.ItemId;
import exchange.ews.EwsNote;
import exchange.ews.PropertySet;
import exchange.ews.PropertyType;
import exchange.ews.PropertySet2;
import exchange.ews.ServiceException;

/**
 * Every member is static, and extending SyncUtils makes that class's static helpers reachable here
 * by simple name.
 */
public final class NoteSync extends SyncUtils {
    public static final ExtendedPropertyDefinition NOTE_SYNC_UID =
            new ExtendedPropertyDefinition("NotesSyncUid",
                    PropertySet2.PUBLIC_STRINGS,
                    PropertyType.STRING);

    /**
     * Columns handed to Message2.CREATOR.fromCursor in findNote: the server id, the dirty and
     * deleted flags, and the account and mailbox keys.
     */
    public static final String[] NOTE_PROJECTION = new String[]{
            "_id",
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "creationDate"};

    /**
     * Returns null when no note of that account has the server id; the account filter keeps equal
     * server ids from other accounts apart.
     */
    public static Message2 findNote(final Context context, final long accountId,
                                    final String remoteId) {
        Message2 note = null;
        try (Cursor cursor = context.getContentResolver().query(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, true),
                NOTE_PROJECTION,
                "syncServerId=? AND accountKey=?",
                new String[]{remoteId, String.valueOf(accountId)},
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                note = Message2.CREATOR.fromCursor(cursor);
            }
        }
        return note;
    }

    /**
     * Returns -1 when nothing matches; otherwise returns the local _id of the first matching row.
     */
    public static long findNoteId(final Context context, final long accountId,
                                  final String remoteId) {
        long id = -1;
        try (Cursor cursor = context.getContentResolver().query(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, true),
                NoteContract.ID_PROJECTION,
                "syncServerId=? AND accountKey=?",
                new String[]{remoteId, String.valueOf(accountId)},
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }
        return id;
    }

    /**
     * Returns null both when the server call throws ServiceException and when it returns null, so
     * callers must check the result before using it.
     */
    public static EwsNote reloadNote(final ItemId remoteId, final EwsClient service) {
        EwsNote note = null;
        try {
            PropertySet propertySet = FolderSyncFactory.getPropertySet(46, false);
            note = service.getFolderFrom(remoteId, propertySet);
        } catch (ServiceException e) {
            Logger2.warnWithCause("EWS", e, "Failed to reload Note");
        }
        return note;
    }
}
