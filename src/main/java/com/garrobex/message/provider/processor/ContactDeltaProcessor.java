/*
 * Counts how a message's contact addresses differ from those of the message just before it in the
 * same conversation, returning a two-row cursor with type and value columns: one 'added' row and
 * one 'removed' row. The message id comes only through addSelection, so it must be called before
 * query. The projection, selection and sort order passed to query are ignored. Query returns null
 * when no id was set or when no earlier message exists.
 */
package com.garrobex.message.provider.processor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

/**
 * Processor that counts the contact addresses added and removed between a message and the
 * previous message of the same conversation. Only supports query.
 */
public class ContactDeltaProcessor extends MessageProcessor {

    /**
     * Holds the raw string from addSelection, used as the message id; while it is null, query
     * returns null.
     */
    private String messageId = null;

    public ContactDeltaProcessor(MessageProvider2 provider, ProviderEntry providerEntry, Uri uri,
            int uriMatch, String selection, final String[] selectionArgs) {
        super(provider, providerEntry, uri, uriMatch, selection, selectionArgs);
    }


    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Neither query runs when the id is unset or empty.
        if (messageId == null || messageId.equals("")) {
            return null;
        }

        // look for a message received before this message in the same conversation
        Cursor getPreviousMessage = db.rawQuery(
                "SELECT _id"
                        + " FROM Message"
                        + " WHERE timestamp < ("
                        + " SELECT timestamp FROM Message WHERE _id = ?)"
                        + " AND conversation_id = (SELECT conversation_id"
                        + " FROM Message"
                        + " WHERE _id = ? )"
                        + " ORDER BY timestamp DESC LIMIT 1",
                new String[]{messageId, messageId}, null);

        // This is the "no earlier message" marker; it stays when the cursor is null or has no
        // rows.
        String previousMessageId= "-1";

        if (getPreviousMessage != null){
            try {
                // Has no row when the message is the oldest in its conversation, or when its id
                // matches no row, since the subqueries then yield NULL and the comparisons fail.
                if (getPreviousMessage.moveToFirst()) {
                    previousMessageId = getPreviousMessage.getString(0);
                }
            }
            finally {
                // The cursor is closed in the finally block, so it is released even if reading the
                // column throws.
                getPreviousMessage.close();
            }
        }

        // Without an earlier message, no delta is computed; the caller gets null rather than every
        // address counted as added.
        if ("-1".equals(previousMessageId)){
            return null;
        }

        // Arguments bind in order: (current, previous) feed the 'added' count and (previous,
        // current) the 'removed' count. EXCEPT compares distinct addresses, so duplicates count
        // once. For example, current {a,b,c} and previous {b,d} give added=2 (a,c) and removed=1
        // (d).
        return db.rawQuery(
                "SELECT 'added' AS type ,"
                        + " count(*) AS value"
                        + " FROM ("
                        + " SELECT ContactInfo.address"
                        + " FROM MessageContact, ContactInfo"
                        + " WHERE MessageContact.message_id = ?"
                        + " AND MessageContact.contact_info_id"
                        + " = ContactInfo._id"
                        + " EXCEPT"
                        + " SELECT ContactInfo.address"
                        + " FROM MessageContact, ContactInfo"
                        + " WHERE MessageContact.message_id = ?"
                        + " AND MessageContact.contact_info_id"
                        + " = ContactInfo._id"
                        + " )"
                        + " UNION ALL"
                        + " SELECT 'removed',"
                        + " count(*)"
                        + " FROM ("
                        + " SELECT ContactInfo.address"
                        + " FROM MessageContact, ContactInfo"
                        + " WHERE MessageContact.message_id = ?"
                        + " AND MessageContact.contact_info_id"
                        + " = ContactInfo._id"
                        + " EXCEPT"
                        + " SELECT ContactInfo.address"
                        + " FROM MessageContact, ContactInfo"
                        + " WHERE MessageContact.message_id = ?"
                        + " AND MessageContact.contact_info_id"
                        + " = ContactInfo._id )",
                new String[]{messageId, previousMessageId, previousMessageId,
                        messageId}, null);
    }

    /**
     * Replaces the base behaviour: the whole string is stored as a single message id instead of
     * being merged into the selection.
     */
    @Override
    public void addSelection(String ids) {
        messageId = ids;
    }
}
