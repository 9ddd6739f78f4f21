/*
 * Syncs local notes with an Exchange Web Services folder by producing three lists for the
 * FolderListBuilder base: new local notes as EwsNote items, dirty notes that are already synced as
 * ItemChanges, and server ids of locally deleted notes. Each new note gets a random UUID, stored
 * both as an extended property on the outgoing item and in the local sync5 column. For dirty
 * notes, readDirtyNote loads the server copy into currentNote and resets the updates and failures
 * lists, which the check methods then fill. compareNote therefore depends on that setup running
 * first.
 */
package app.notes.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.torrarel.NoteUtils;
import app.folder.FolderListBuilder;
import app.mail.Message2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.note.provider.NoteContract;

import ews.NoteSync;
import ews.SyncUtils;

import exchange.ews.BaseRequestElement;
import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ExtendedProperty;
import exchange.ews.FieldChange;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import ews.FolderSyncFactory;
import exchange.ews.ItemProperties;
import exchange.ews.EwsNote;
import exchange.ews.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NoteSyncAdapter extends FolderListBuilder {

    /**
     * Holds the FieldChange list for one note. It is replaced at the start of every readDirtyNote
     * call and passed to ItemChanges together with failures.
     */
    private ArrayList<FieldChange> updates;
    /**
     * Holds properties the local copy has emptied while the server still has a value. These go
     * into ItemChanges as bare property names, not as FieldChange entries.
     */
    private ArrayList<BaseRequestElement> failures;
    /**
     * Holds the server copy of the note being compared. Only readDirtyNote sets it.
     */
    private EwsNote currentNote;

    public NoteSyncAdapter(Context context, Account account, FolderValue folder, EwsClient client) {
        super(context, account, folder, client);
    }

    private void checkSubject(String subject, String itemSubject)
    {
        // For example, server subject "Plan" against an empty local subject is recorded in
        // failures. "Plan" against "Plan v2" becomes a FieldChange carrying "Plan v2".
        if (!TextUtils.isEmpty(itemSubject) && TextUtils.isEmpty(subject))
        {
            this.failures.add(ItemProperties.subject);
        }
        else if (!TextUtils.equals(itemSubject, subject))
        {
            this.updates.add(new FieldChange(ItemProperties.subject, subject));
        }
    }

    private void checkCategories(String tags, List<String> itemCats)
    {
        // Splits the local tags into a list before comparing them with the server categories. An
        // empty local list against a non-empty server list counts as a failure, not an update.
        List<String> cats = SyncUtils.splitList(tags);

        if (itemCats != null && itemCats.size() > 0 && cats.size() == 0)
        {
            this.failures.add(ItemProperties.categories);
        }
        else if (!SyncUtils.sameStringLists(cats, itemCats))
        {
            this.updates.add(new FieldChange(ItemProperties.categories, cats));
        }
    }

    private void checkBody(String bodyContent, int bodyType, BodyElement body, String subject)
    {
        // Builds the body to compare the same way as outgoing bodies, with the subject merged in.
        // So, when the body is non-empty, a change to the subject alone also changes the compared
        // body.
        BodyElement bodyElement = buildBody(bodyType, bodyContent, subject);

        if (body != null && bodyElement == null)
        {
            this.failures.add(ItemProperties.body);
        }
        else if (!SyncUtils.isSameValue(bodyElement, body))
        {
            this.updates.add(new FieldChange(ItemProperties.body, bodyElement));
        }
    }

    private BodyElement buildBody(int bodyType, String bodyContent, String subject)
    {
        // The BodyElement is allocated before the empty check, but empty or null content still
        // returns null. checkBody and createNote treat that as no body.
        BodyElement body = new BodyElement ();

        if (TextUtils.isEmpty(bodyContent))
        {
            return (null);
        }
        // Body type 2 is HTML
        else if (bodyType == 2)
        {
            body.setBodyType(BodyType.HTML);
            body.setContent(NoteUtils.prependToHtml(subject, bodyContent));
        }
        else
        {
            // Any type other than 2 falls back to plain text, with the subject and content joined
            // by NoteUtils.joinTextBlocks.
            body.setBodyType(BodyType.TEXT);
            body.setContent(NoteUtils.joinTextBlocks(subject, bodyContent));
        }

        return (body);
    }

    EwsNote createNote(Message2 message, Cursor cursor)
    {
        // Builds a new server item from the local message. The body goes through buildBody, so an
        // empty body yields no body element.
        EwsNote updates = new EwsNote ( );

        updates.setSubject(message.subject);
        updates.setCategories(SyncUtils.splitList(message.tags));
        updates.setBody(buildBody(message.bodyType, message.body, message.subject));

        // Tag the new item with a random UUID
        String uuid = UUID.randomUUID().toString();
        ExtendedProperty property = new ExtendedProperty(NoteSync.NOTE_SYNC_UID, uuid);
        updates.getExtendedProperties().add(property);

        // Store the same UUID on the local note
        markSynced(uuid, cursor);

        // Never null, since the object is always constructed before this point.
        return (updates);
    }

    void compareNote(Message2 message)
    {
        // Requires readDirtyNote to have set currentNote and fresh lists first. Otherwise changes
        // from an earlier note would pile up, or a null currentNote would fail.
        checkSubject(message.subject, this.currentNote.getSubject());
        checkCategories(message.tags, this.currentNote.getCategories());
        checkBody(message.body, message.bodyType, this.currentNote.getBody(), message.subject);
    }

    int markSynced(String serverId, Cursor cursor)
    {
        // The _id column must be in the cursor's projection, since getColumnIndex returns -1 when
        // a column is missing.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        ArrayList<ContentProviderOperation> ops = new ArrayList<> ( );
        ContentValues values = new ContentValues ( );

        values.put("sync5", serverId);
        // A single update writes serverId into sync5 for this row, addressed through the sync form
        // of the notes URI.
        ops.add(ContentProviderOperation.newUpdate(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, id, true)).withValues(values).build());

        try
        {
            context.getContentResolver().applyBatch("com.garrobex.note.provider", ops);
        }
        catch (Exception ex)
        {
            // Any failure of the batch is logged and swallowed, so the caller is not told whether
            // the write happened.
            Logger2.error("EWS", ex, "commitOps Error");
        }

        // The list holds exactly one operation, so this returns 1 whether or not the batch was
        // applied.
        return (ops.size());
    }

    private ItemChanges readDirtyNote(Cursor cursor)
    {
        this.updates = new ArrayList<> ( );
        this.failures = new ArrayList<> ( );

        String itemId = cursor.getString(cursor.getColumnIndex("syncServerId"));

        try
        {
            // Loads the server copy of the item named by syncServerId into currentNote, using the
            // property set from FolderSyncFactory.
            this.currentNote = this.callbacks.getFolderFrom(new ItemId(itemId), FolderSyncFactory.getPropertySet(46, false));
            ItemId noteItemId = this.currentNote.getItemId();
            compareNote(Message2.CREATOR.fromCursor(cursor));

            // Both lists may be empty when nothing changed, and the ItemChanges is still returned.
            return (new ItemChanges (noteItemId, this.updates, this.failures));
        }
        catch (ServiceException ex)
        {
            // A ServiceException is logged and yields null. getGroupItems skips null, so one
            // failing note does not stop the rest.
            Logger2.error("EWS", ex, "Error loading note: itemId=%s", itemId);
        }

        return (null);
    }

    @Override
    public List<EwsContact> getFolderItems()
    {
        List<EwsContact> ewsContacts = new ArrayList<> ( );
        this.remoteIds = new ArrayList<> ( );
        // Selects local notes that have no server id yet, limited to this account and folder. The
        // ? values are bound from selectionArgs in order.
        String selection = "syncServerId IS NULL AND accountKey=? AND mailboxKey=?";
        String[] selectionArgs = new String[] { String.valueOf(this.account.id), String.valueOf(this.folder.id) };

        // Asks for HTML bodies and switches to the sync form of the URI for the query.
        Uri notesUri = NoteContract.NOTES_URI.buildUpon().appendQueryParameter(
                "bodyPreference", "html").build();
        notesUri = UriUtils.buildSyncUri(notesUri, true);

        try (Cursor cursor = this.context.getContentResolver().query(notesUri, NoteContract.NOTE_PROJECTION,
                selection, selectionArgs, null))
        {
            while (cursor != null && cursor.moveToNext())
            {
                // When accountOk holds and the folder is not a system folder, only the local _id
                // goes into remoteIds and no item is built. Otherwise each note becomes a new
                // EwsNote and is marked synced locally at once, inside createNote.
                if (this.accountOk && !this.isSystemFolder)
                {
                    String noteId = cursor.getString(cursor.getColumnIndex("_id"));

                    if (!TextUtils.isEmpty(noteId))
                    {
                        // Long.parseLong throws NumberFormatException for an _id that is not
                        // numeric.
                        this.remoteIds.add(Long.parseLong(noteId));
                    }
                }
                else
                {
                    Message2 note = Message2.CREATOR.fromCursor(cursor);
                    EwsNote update = createNote(note, cursor);

                    if (update != null)
                    {
                        ewsContacts.add(update);
                    }
                }
            }
        }

        return (ewsContacts);
    }

    @Override
    public List<ItemChanges> getGroupItems()
    {
        List<ItemChanges> itemIds = new ArrayList<> ( );
        this.localIds = new ArrayList<> ( );
        Uri notesUri = NoteContract.NOTES_URI.buildUpon().appendQueryParameter(
                "bodyPreference", "html").build();
        notesUri = UriUtils.buildSyncUri(notesUri, true);
        // Selects changed notes that already have a server id, are not deleted and have sync1 null
        // or "0", again within this account and folder.
        String selection = "dirty=1 AND syncServerId IS NOT NULL AND deleted=0 AND " +
                "(sync1 IS NULL OR sync1 =\"0\") AND accountKey=? AND mailboxKey=?";
        String[] selectionArgs = new String[] { String.valueOf(this.account.id), String.valueOf(this.folder.id) };

        try (Cursor cursor = this.context.getContentResolver().query(notesUri,
                NoteContract.NOTE_PROJECTION, selection, selectionArgs, null))
        {
            while (cursor != null && cursor.moveToNext())
            {
                // Works like getFolderItems but checks isSpecialFolder. Matching notes only add
                // their _id to localIds, and all others are compared against the server copy.
                if (this.accountOk && !this.isSpecialFolder)
                {
                    this.localIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                else
                {
                    // Loads the existing note before comparison
                    ItemChanges updates = readDirtyNote(cursor);

                    if (updates != null)
                    {
                        itemIds.add(updates);
                    }
                }
            }
        }

        return (itemIds);
    }

    @Override
    public List<ItemId> getSeparatorItems()
    {
        List<ItemId> itemIds = new ArrayList<> ( );

        // Deleted rows are reported whatever accountOk or the folder type is, and only the server
        // id column is read.
        String selection = "deleted=1 AND accountKey=? AND mailboxKey=?";
        String[] selectionArgs = new String[] { String.valueOf(this.account.id), String.valueOf(this.folder.id) };
        String[] projection = new String[] { "syncServerId" };

        try (Cursor cursor = this.context.getContentResolver().query(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, true), projection, selection, selectionArgs, null))
        {
            while (cursor != null && cursor.moveToNext())
            {
                String itemId = cursor.getString(cursor.getColumnIndex("syncServerId"));

                // Rows with an empty server id are skipped, since no ItemId can be formed for
                // them.
                if (!TextUtils.isEmpty(itemId))
                {
                    itemIds.add(new ItemId(itemId));
                }
            }
        }

        // The list is empty when the cursor is null or no rows match.
        return (itemIds);
    }
}
