/*
 * Applies the changes from a notes SyncFolderItems response to the local notes provider by queuing
 * batch operations in changeBuffer. For an add, the note is reloaded from the server and inserted;
 * if a local row already exists for that server id, the add is handled as an update instead. For
 * an update, the note is reloaded and its stored row is rewritten only when the change key differs
 * from the one kept in sync4. A delete removes the local row by its id. fillNoteValues copies the
 * note's fields onto a Message2, and fillNoteBody chooses, cleans and truncates the body.
 * Read-flag changes are only logged.
 */
package notes.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.Logger2;
import app.galsarel.provider.UriUtils;
import app.torrarel.NoteUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.note.provider.NoteContract;

import crypto.BatchOperation;

import ews.NoteSync;
import ews.SyncHelper;
import ews.sync2.FolderSyncOperation;

import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.ews.ChangeItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.EwsNote;
import exchange.ews.ItemId;

import app.mail.Message2;

import resources.StringResources;

/**
 * Parse and process the SOAP response from a SyncFolderItems Request for Notes.
 * <p>
 * This operation parses the response from the SyncFolderItems request and applies all changes to the local notes.
 * <p>
 */
public class NoteSyncResponseParser extends FolderSyncOperation {

    public NoteSyncResponseParser(Context context, EwsClient client, Account account, FolderValue folder,
                                  String baseSyncKey, Bundle syncConfig) {
        super(context, client, account, folder, baseSyncKey, syncConfig);
    }

    private void fillNoteValues(Message2 message, EwsNote note) {
        // The folder id is stored twice: as mailboxKey and, in string form, as sync2.
        message.mailboxKey = folder.id;
        message.sync2 = Long.toString(folder.id);

        message.subject = note.getSubject();
        // Ensure that the message class is set
        message.messageClass = note.getMessageClass();

        // A missing modification or creation time is stored as 0 rather than left unset.
        if (note.getLastModified() != null) {
            message.lastModifiedDate = note.getLastModified().getTime();
        } else {
            message.lastModifiedDate = 0L;
        }

        if (note.getCreated() != null) {
            message.creationDate = note.getCreated().getTime();
        } else {
            message.creationDate = 0L;
        }
        message.tags = SyncHelper.joinSeparated(note.getTags());

        fillNoteBody(message, note);

        // sync4 holds the change key that isUnchanged compares against on later updates.
        message.sync4 = note.getItemId().getChangeKey();
    }

    @Override
    protected void processAdd(EwsContact item) {
        if (item instanceof EwsNote) {
            // A result below zero means no local row exists for this server id. Otherwise the add
            // is routed to processUpdate, so a repeated add does not insert a second row.
            long serverId = NoteSync.findNoteId(context, account.id, item.getItemId().getId());
            if (serverId < 0) {
                // does not yet exists
                EwsNote note = NoteSync.reloadNote(item.getItemId(), connection);
                if (note == null) {
                    return;
                }

                Message2 message = new Message2();
                message.accountKey = account.getId();
                message.syncServerId = note.getItemId().getId();
                fillNoteValues(message, note);

                changeBuffer.add(new BatchOperation(ContentProviderOperation.newInsert(
                        UriUtils.buildSyncUri(NoteContract.NOTES_URI, true)).withValues(message.toContentValues()).build()));
                // The notes authority is registered for notification together with the queued
                // insert.
                changeBuffer.addNotifyUri(NoteContract.AUTHORITY_URI);

            } else {
                processUpdate(item);
            }
        }
    }

    @Override
    protected void processReadFlag(ChangeItem change) {
        // Read-flag changes have no effect on notes; they are only logged.
        Logger2.d("EWS", "NotesSyncResponseParser.parseChange not implemented");
    }

    @Override
    protected void processDelete(ItemId id) {
        long noteId = NoteSync.findNoteId(context, account.id, id.getId());
        // Only positive ids are deleted, so an id not found locally queues nothing.
        if (noteId > 0) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                    UriUtils.buildSyncUri(NoteContract.NOTES_URI, noteId, true)).build()));
        }
    }

    @Override
    protected void processUpdate(EwsContact item) {
        if (item instanceof EwsNote) {
            EwsNote note = NoteSync.reloadNote(item.getItemId(), connection);
            if (note != null) {
                // findNote may return null; isUnchanged then reports true and no update is queued.
                Message2 message = NoteSync.findNote(context, account.id, note.getItemId().getId());
                // Equal change keys, for example the same key on the server and in sync4, mean the
                // row is left as it is.
                if (!isUnchanged(note, message)) {
                    fillNoteValues(message, note);
                    // Since the message already exists, it will be updated
                    changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
                            UriUtils.buildSyncUri(NoteContract.NOTES_URI, (message.localId), true)).withValues(
                            message.toContentValues()).build()));
                    changeBuffer.addNotifyUri(NoteContract.AUTHORITY_URI);
                }
            }
        }
    }

    /**
     * Returns true whenever any operand is null, so that the caller skips the update.
     */
    boolean isUnchanged(EwsNote note, Message2 message) {
        if (note != null && note.getItemId() != null && message != null) {
            return TextUtils.equals(note.getItemId().getChangeKey(), message.sync4);
        }
        // If there are any nulls we cannot compare, so the update is skipped.
        return true;
    }

    void fillNoteBody(Message2 message, EwsNote note) {
        BodyElement body = note.getBody();
        if (body != null) {
            // An HTML body gives bodyType 2, and any other body type gives 1.
            if (body.getBodyType() == BodyType.HTML) {
                message.bodyType = 2;
            } else {
                message.bodyType = 1;
            }
            message.body = body.getContent();
        } else {
            // With no body element, the HTML body is preferred over the text body. If neither is
            // present, body is null and bodyType keeps whatever value the message already had.
            String html = note.getHtmlBody();
            message.body = null;
            if (html != null) {
                message.bodyType = 2;
                message.body = html;
            } else {
                String plain = note.getTextBody();
                if (plain != null) {
                    message.bodyType = 1;
                    message.body = plain;
                }
            }
        }

        // Type 2 bodies have text matching the subject removed, while all other types have a
        // prefix based on the subject stripped.
        if (message.bodyType == 2) {
            message.body = NoteUtils.removeMatchingText(note.getSubject(), message.body);
        } else {
            message.body = NoteUtils.stripQuotedPrefix(note.getSubject(), message.body);
        }


        // For example, a 600000-character body keeps its first 501760 characters plus the marked
        // notice, and sync1 is set to "1"; shorter or null bodies set sync1 to "0".
        if ((message.body != null) && (message.body.length() > 501760)) {
            // Truncate overly long bodies and mark the note as truncated
            message.body = message.body.substring(0, 501760)
                    + "---" + context.getResources().getString(StringResources.truncatedMessage)
                    + "---";
            message.sync1 = "1";
        } else {
            message.sync1 = "0";
        }
    }
}
