/*
 * Parses the server's sync response for one notes collection and turns it into provider
 * operations. onAdd, onChange and onDelete look up the local note by server id and account key,
 * then queue it in addedNotes, changedNotes or deletedNoteIds. buildOperations emits those queues
 * in the order adds, deletes, changes. An add for a note already stored becomes a change, and a
 * change for an unknown note becomes an add. After parsing, text derived from the subject is
 * removed from the body.
 */
package notes;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import eas.sync.SyncBatch;

import com.garrobex.email.utils.Utility;
import com.garrobex.note.provider.NoteContract;
import com.garrobex.wbxml.WbxmlParser;

import app.eas.command.SemicolonListCodec;

import email.config.AccountConfig;

import errors.SyncException;

import app.torrarel.NoteUtils;

import eas.folder.sync.FolderSyncStatus;

import java.util.ArrayList;

import app.mail.Message2;

import crypto.BatchOperation;

import eas.parser.CollectionCommand;

import app.galsarel.provider.UriUtils;

/**
 * A CollectionCommand implementation to handle syncing notes with EAS.
 */
public class NoteSyncCommand extends CollectionCommand {

    /**
     * Filled by onAdd and drained by buildOperations; buildNoteOperation turns each entry into an
     * insert or an update depending on isSaved.
     */
    protected final ArrayList<Message2> addedNotes = new ArrayList<Message2>();
    /**
     * Holds local row ids resolved by queryNoteId, not server ids; server ids with no local row
     * are never added.
     */
    protected final ArrayList<Long> deletedNoteIds = new ArrayList<Long>();
    protected final ArrayList<Message2> changedNotes = new ArrayList<Message2>();

    public NoteSyncCommand(WbxmlParser parser, Context context, FolderSyncStatus status,
            SyncBatch batch, String folderString, long folderId, Account account, AccountConfig config) {
        super(parser, context, status, batch, folderString, folderId, account, config);
    }

    @Override
    public void logSyncKeyOperation() {
    }

    // Values are WBXML tag codes.
    private void parseNoteFlags(Message2 message) {
        // Reads child tags until findTag(1098) returns 3; unknown tags are skipped so the parser
        // stays aligned.
        while (parser.findTag(1098) != 3) {
            switch (parser.currentTag) {
            case 1094:
                // Any value other than 2 is stored as 1, so bodyType is always 1 or 2.
                message.bodyType = parser.getInt() == 2 ? 2 : 1;
                break;
            case 1099:
                message.body = parser.getText();
                break;
            default:
                parser.skip();
            }
        }
    }

    private void parseNote(Message2 message) {
        while (parser.findTag(29) != 3) {
            switch (parser.currentTag) {
            case 1098:
                parseNoteFlags(message);
                break;
            case 1477:
                message.subject = parser.getText();
                break;
            case 1479:
                // The text is converted to epoch milliseconds by Utility.parseDateTimeToMillis.
                message.lastModifiedDate = Utility.parseDateTimeToMillis(parser.getText());
                break;
            case 1480:
                // SemicolonListCodec reads the tags as a list, bounded by tags 1480 and 1481.
                message.tags = SemicolonListCodec.readSemicolonList(
                        parser, 1480, 1481);
                break;
            case 1478:
                message.messageClass = parser.getText();
                break;
            default:
                parser.skip();
            }
        }
        // The body cleanup runs only after every field is read, because it needs the subject;
        // bodyType 2 uses removeMatchingText, and any other value uses stripQuotedPrefix.
        if (message.bodyType == 2) {
            message.body = NoteUtils.removeMatchingText(message.subject, message.body);
        } else {
            message.body = NoteUtils.stripQuotedPrefix(message.subject, message.body);
        }
    }

    /**
     * isSaved chooses between an update of the existing local row and an insert; isSync true
     * routes the URI through UriUtils.buildSyncUri, and every caller here passes true.
     */
    private ContentProviderOperation buildNoteOperation(Message2 message, boolean isSync) {
        ContentProviderOperation.Builder builder;
        if (message.isSaved()) {
            Uri uri = isSync ?
                    UriUtils.buildSyncUri(NoteContract.NOTES_URI, message.localId, true) :
                        ContentUris.withAppendedId(NoteContract.NOTES_URI, message.localId);
            builder = ContentProviderOperation.newUpdate(uri);
        } else {
            Uri uri = isSync ? UriUtils.buildSyncUri(NoteContract.NOTES_URI, true) :
                NoteContract.NOTES_URI;
            builder = ContentProviderOperation.newInsert(uri);
        }
        // Every value from toContentValues is written, so an update overwrites each column that
        // the map contains.
        ContentValues cv = message.toContentValues();
        builder.withValues(cv);
        return builder.build();
    }

    @Override
    protected ArrayList<BatchOperation> buildOperations() {
        ArrayList<BatchOperation> ops = new ArrayList<BatchOperation>();
        // Handle adds, deletes, changes
        for (Message2 message: addedNotes) {
            ops.add(new BatchOperation(buildNoteOperation(message, true)));
        }
        for (Long id: deletedNoteIds) {
            // Deletes address rows by local id through a sync URI.
            Uri uri = UriUtils.buildSyncUri(NoteContract.NOTES_URI, id, true);
            ops.add(new BatchOperation(ContentProviderOperation.newDelete(uri).build()));
        }
        for (Message2 message: changedNotes) {
            ops.add(new BatchOperation(buildNoteOperation(message, true)));
        }
        return ops;
    }

    @Override
    protected void onAdd(String serverId) {
        // A server id already stored locally is handled as a change, so no duplicate row is
        // inserted.
        if (queryNoteId(serverId) == -1L) {
            Message2 message = new Message2();
            // accountKey is set to folderId, matching the accountKey filter used by queryNoteId
            // and queryNote, so later syncs can find this note again.
            message.accountKey = folderId;
            message.mailboxKey = folder.id;
            // sync2 holds folder.id as a decimal string.
            message.sync2 = Long.toString(folder.id);
            message.syncServerId = serverId;
            parseNote(message);
            addedNotes.add(message);
        } else {
            // Already present locally: update the existing record instead.
            onChange(serverId);
        }
    }

    @Override
    protected void onDelete(String serverId) {
        long id = queryNoteId(serverId);
        // A delete for a note that is not stored locally is ignored.
        if (id != -1L) {
            deletedNoteIds.add(id);
        }
    }

    @Override
    protected void onFetch(String serverId) {
        // Fetch responses are read and discarded: every child tag is skipped until findTag(29)
        // returns 3.
        while (parser.findTag(29) != 3) {
            parser.skip();
        }
    }

    @Override
    protected void onChange(String serverId) {
        // The stored note is loaded first, so parseNote overwrites only the fields it reads and
        // keeps the rest of the stored values.
        Message2 message = queryNote(serverId);
        if (message == null) {
            // A change for a note not stored here is taken as an add, as tasks do.
            onAdd(serverId);
            return;
        }
        parseNote(message);
        changedNotes.add(message);
    }

    protected long queryNoteId(String id) {
        // Look up the local id of the note with the given server id.
        Cursor c = context.getContentResolver().query(NoteContract.NOTES_URI,
                NoteContract.ID_PROJECTION,
                "syncServerId=? and accountKey=?",
                new String[] {id, Long.toString(folderId)}, null);
        // A null cursor aborts the sync with SyncException instead of being treated as "not
        // found".
        if (c == null) {
            throw new SyncException();
        }
        try {
            // Returns -1 when no row matches; otherwise the first column of ID_PROJECTION is used
            // as the id.
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    protected Message2 queryNote(String id) {
        Message2 message = null;
        // Get a cursor on the existing note's sync columns
        Cursor c = context.getContentResolver().query(NoteContract.NOTES_URI,
                NoteSyncColumns.syncColumns, "syncServerId=? and accountKey=?",
                new String[] {id, Long.toString(folderId) },
                null);
        if (c == null) {
            throw new SyncException();
        }
        try {
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                // We use the existing message for parsing note
                message = Message2.CREATOR.fromCursor(c);
            }
        } finally {
            c.close();
        }
        return message;
    }

    @Override
    protected String getAuthority() {
        return "com.garrobex.note.provider";
    }
}
