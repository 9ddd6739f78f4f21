package app.notes.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.galsarel.provider.UriUtils;
import app.eas.command.SemicolonListCodec;
import app.mail.Message2;
import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.note.provider.NoteContract;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.sync.SyncBatch;

import java.util.ArrayList;

/**
 * Turns local notes in one folder into sync commands. Rows with no server id become adds, dirty
 * rows become changes, and rows marked deleted become deletes.
 */
public class NotesUpsync extends AbstractSyncCommands {

    private static final Uri NOTES_URI = UriUtils.buildSyncUri(NoteContract.NOTES_URI, true);

    public NotesUpsync(final Account account, final FolderValue folder, final SyncRequestWriter requestWriter) {
        super("Notes", account, folder, requestWriter);
    }

    /**
     * Writes subject, body, message class and categories in the Notes and AirSyncBase pages.
     */
    private void writeNote(final WbxmlSerializer out, final ContentValues values) {
        out.writeStringElement(1477, nullToEmpty(values.getAsString("subject")));
        out.startTag(1098);
        out.writeStringElement(1094, nonNullInteger(values.getAsInteger("bodyType")) == 2 ? "2" : "1");
        out.writeStringElement(1099, nullToEmpty(values.getAsString("body")));
        out.endTag();
        String messageClass = values.getAsString("messageClass");
        if (messageClass != null) {
            out.writeStringElement(1478, messageClass);
        }
        SemicolonListCodec.writeSemicolonList(out, values, "tags", 1480, 1481);
    }

    private static ContentValues toValues(final Message2 note) {
        ContentValues values = new ContentValues();
        values.put("subject", note.subject);
        values.put("body", note.body);
        values.put("bodyType", note.bodyType);
        values.put("messageClass", note.messageClass);
        values.put("tags", note.tags);
        return values;
    }

    @Override
    protected void writeAddItem(final WbxmlSerializer out, final Record2 record,
            final Context context, final SyncBatch batch) {
        writeNote(out, record.values);
    }

    @Override
    protected void writeChangeItem(final WbxmlSerializer out, final Event event,
            final Context context, final SyncBatch batch) {
        writeNote(out, event.values);
    }

    @Override
    protected ArrayList<Record2> getAddItems(final Context context) {
        return readItems(context.getContentResolver().query(NOTES_URI, NoteContract.FULL_PROJECTION,
                "mailboxKey = ? AND syncServerId ISNULL AND deleted != 1",
                new String[] { Long.toString(folder.id) }, null), cursor -> {
                    final Message2 note = Message2.CREATOR.fromCursor(cursor);
                    return new Record2(note.localId, note.mailboxKey, toValues(note));
                });
    }

    @Override
    protected ArrayList<Event> getChangeItems(final Context context) {
        return readItems(context.getContentResolver().query(NOTES_URI, NoteContract.FULL_PROJECTION,
                "sync2 = ? AND dirty = 1 AND syncServerId IS NOT NULL AND deleted != 1",
                new String[] { Long.toString(folder.id) }, null), cursor -> {
                    final Message2 note = Message2.CREATOR.fromCursor(cursor);
                    return new Event(note.localId, note.syncServerId, note.mailboxKey, toValues(note));
                });
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(final Context context) {
        return readItems(context.getContentResolver().query(NOTES_URI, new String[] { "_id", "syncServerId" },
                "sync2 = ? AND deleted = 1 AND syncServerId IS NOT NULL",
                new String[] { Long.toString(folder.id) }, null),
                cursor -> new Marker(cursor.getString(1), cursor.getLong(0)));
    }
}
