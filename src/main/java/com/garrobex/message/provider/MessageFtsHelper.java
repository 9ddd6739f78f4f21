/*
 * Keeps the FtsSearch full-text table, keyed by docid equal to the message id, in step with
 * messages and builds selections for searching it. insertFtsRow creates a row holding only the
 * subject. updateBody, updateSubject and the participant updates fill the other columns, the
 * participants coming from MessageContact joined to ContactInfo and grouped by field type.
 * buildSelection turns the URI's search parameters into an FTS MATCH clause and adds a folder
 * join, a hidden filter and an optional priority filter. projectionMap maps public column names to
 * Message_View expressions.
 */
package com.garrobex.message.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.ContactLookup;
import app.common.Logger2;

import app.galsarel.provider.MessageContract;

import com.garrobex.message.service.MessageBodyValue;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageFtsHelper {

    /**
     * Public column names mapped to SQL expressions; getProjectionMap returns this same static
     * instance, so any change made through it is seen by every caller.
     */
    private static final HashMap<String, String> projectionMap = new HashMap<>();
    static {
        projectionMap.put("_id", "Message_View._id");
        projectionMap.put("account_id", "Message_View.account_id");
        projectionMap.put("mime_type", "Message_View.mime_type");
        projectionMap.put("duid", "Message_View._id");
        projectionMap.put("uri", MessageProvider2.messageViewEntityUri);
        projectionMap.put("primary_text", "Message_View.name");
        projectionMap.put("secondary_text", "Message_View.subject");
        projectionMap.put("tertiary_text", "Message_View.body_preview");
        projectionMap.put("timestamp", "Message_View.timestamp");
        projectionMap.put("state", "Message_View.state");
        projectionMap.put("group_id", "Message_View.folder_id");
        // These two columns are always the constant 0.
        projectionMap.put("primary_count", "0");
        projectionMap.put("secondary_count", "0");
        projectionMap.put("system_extras", "Message_View.sync2");
        projectionMap.put("system_state", "Message_View.sync2");
        projectionMap.put("priority_state", "Message_View.priority_state");
    }

    /**
     * Joins the first three query columns (friendly_name, lookup_name and address, in
     * queryContacts order) with spaces, skipping nulls; for example "A", null and "B" give "A B",
     * or ",A B" when not first.
     */
    static String formatRecipient(Cursor cursor, boolean first) {
        return (first ? "" : ",") + Joiner.on(" ").skipNulls()
                .join(cursor.getString(0),
                   cursor.getString(1),
                   cursor.getString(2));
    }

    public static String buildSelection(String selection, Uri uri) {
        StringBuilder modifiedSelection = new StringBuilder(250);
        // appendWhere returns "hidden=0" for a null selection and "hidden=0 AND (selection)"
        // otherwise, so this part is never empty.
        String appendSel = DbQueryUtils.appendWhere("hidden=0", selection);
        String priorityOnly = uri.getQueryParameter("filter_priority_only");

        if (appendSel != null && !appendSel.isEmpty()) {
            modifiedSelection.append(appendSel);
        }

        // The selection joins Message_View to Folder, so the query using it must list Folder among
        // its tables.
        modifiedSelection.append(modifiedSelection.toString().isEmpty() ? "" : " AND ")
                .append("Message_View.folder_id = Folder._id");

        StringBuilder queryString = new StringBuilder(200);
        String ftsSearch = null;
        int index = 0;
        // Each search column given in the URI adds a prefix term such as "subject: it''s* ", with
        // quotes doubled for the SQL literal and for the FTS phrase. ALL_COLUMN adds one
        // unqualified prefix term and ends the loop, so any columns after it are ignored.
        for (String col : MessageContract.SearchColumns.columns) {
            String value = uri.getQueryParameter(col);
            if (null != value) {
                String colVal = value.replaceAll("'", "''").replaceAll("\"", "\"\"");
                if (col.equals("ALL_COLUMN")) {
                    queryString.append(colVal).append('*');
                    break;
                } else {
                    queryString.append((index++ > 0) ? "" : "").append(col).append(": ").append(colVal).append('*').append(' ');
                }
            }
        }

        if (!queryString.toString().isEmpty()) {
            // The whole query is wrapped in single quotes, which is why single quotes in the
            // values were doubled above.
            ftsSearch = "FtsSearch MATCH '" + queryString.toString() + '\'';
        }

        if (ftsSearch != null) {
            modifiedSelection.append(modifiedSelection.toString().isEmpty() ? "" : " AND ").append(ftsSearch);
        }

        // A missing parameter gives false. The filter keeps rows with bit 2 or bit 1 set and bit 4
        // clear: a priority_state of 3 passes, while 5 and 4 do not.
        if (Boolean.valueOf(priorityOnly)) {
            modifiedSelection.append(modifiedSelection.toString().isEmpty() ? "" : " AND ")
                    .append("((")
                    .append("Message_View.priority_state").append(" & 2 != 0")
                    .append(" OR ")
                    .append("Message_View.priority_state").append(" & 1 != 0")
                    .append(") AND NOT ")
                    .append("(")
                    .append("Message_View.priority_state").append(" & 4 != 0")
                    .append("))");
        }

        return modifiedSelection.toString();
    }

    public static void deleteFtsRows(SQLiteDatabase db, ArrayList<Long> ids) {

        // Null ids are skipped and the others are written into a literal IN list; for example 7,
        // null and 9 give "docid IN ( 7, 9 ) ". An empty list, or one holding only nulls, deletes
        // nothing.
        int places = ids.size();
        if (places > 0) {
            StringBuilder selection = new StringBuilder(6 * places);
            for (int i = 0; i < places; i++) {
                if (null != ids.get(i)) {
                    selection.append((selection.length() > 0) ? ", " : "").append(ids.get(i));
                }
            }

            if (!selection.toString().isEmpty()) {
                String query = "docid IN ( " + selection.toString() + " ) ";

                Logger2.verbose("MessageProvider", "deleteMessagesFromFTS: query - %s", query);
                int numDeleted = db.delete("FtsSearch", query, null);
                Logger2.debug("MessageProvider", "deleteMessagesFromFTS: %d messages deleted", numDeleted);
            }

        }
    }

    public static HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    static Cursor queryContacts(SQLiteDatabase db, String msgId, Integer[] types) {
        StringBuilder where = new StringBuilder(75);
        // An empty types array drops the type filter. The message id is bound as an argument, and
        // the join goes through contact_info_id.
        if (types.length > 0) {
            where.append("field_type").append(" IN (")
                    .append(Joiner.on(",").join(types))
                    .append(") ");
        }
        where.append(types.length > 0 ? " and " : "")
                .append("message_id").append("=?")
                .append(" and ")
                .append("contact_info_id").append("=")
                .append("ContactInfo._id");
        // Column order matters: formatRecipient reads indexes 0 to 2 and updateParticipantsFor
        // reads the field type at index 3; ordering by field_type keeps each kind of recipient
        // together.
        String[] fields = {"friendly_name", "lookup_name",
                "address", "field_type"};
        String tables = "MessageContact, ContactInfo";
        String[] bindValues = {msgId};
        return db.query(tables, fields, where.toString(), bindValues, null, null,
                "field_type");
    }

    public static void insertFtsRow(SQLiteDatabase db, ContentValues values) {
        ContentValues insVals = new ContentValues();
        // Only docid and subject are set here; body, recipients and sender are filled in by later
        // updates.
        insVals.put("docid", values.getAsInteger("_id"));
        insVals.put("subject", values.getAsString("subject"));
        if (db.insert("FtsSearch", null, insVals) < 0) {
            Logger2.error("MessageProvider", "Failed to insert into %s table", "FtsSearch");
        }
    }

    private static void updateParticipants(SQLiteDatabase db, String docId, StringBuilder to, StringBuilder cc, StringBuilder from) {
        String selection = "docid = " + docId;
        ContentValues updVals = new ContentValues();
        // Only non-empty segments go into the update, so an empty one leaves the stored column as
        // it is, and nothing is written when all three are empty.
        if (to.length() + cc.length() + from.length() > 0) {
            if (to.length() > 0) {
                updVals.put("to_recipients", to.toString());
            }
            if (cc.length() > 0) {
                updVals.put("cc_recipients", cc.toString());
            }
            if (from.length() > 0) {
                updVals.put("sender", from.toString());
            }

            Logger2.debug("MessageProvider", "Updating participants in %s table with Id %s. ", "FtsSearch", docId);
            db.update("FtsSearch", updVals, selection, null);
        }
    }

    public static void updateBody(Context context, SQLiteDatabase db, ContentValues values) {
        MessageBodyValue bodyVal = new MessageBodyValue();
        String dataValue;
        bodyVal.applyValues(values);
        if (bodyVal.messageBodyUri != null) {
            // A body held at a URI is read as a string, passing 6000 as the limit; otherwise the
            // inline data is used.
            dataValue = MessageFileUtils.readStreamAsString(context, Uri.parse(bodyVal.messageBodyUri), 6000L);
        } else {
            dataValue = bodyVal.getDataAsString();
        }

        // HTML and plain bodies are truncated with 3000 as the limit, the flag telling
        // truncateBody which of the two kinds it has; any other type stores an empty body.
        dataValue = (bodyVal.isHtmlType())  ? ContactLookup.truncateBody(dataValue, false, 3000) :
                    (bodyVal.isPlainType()) ? ContactLookup.truncateBody(dataValue, true, 3000) :
                                              "";
        // The row is found by message_id here, while the other updates use _id.
        Long docId = values.getAsLong("message_id");
        String selection = "docid = " + docId;
        ContentValues cvs = new ContentValues();
        cvs.put("body", dataValue);
        Logger2.debug("MessageProvider", "Updating body in %s table with Id %d ", "FtsSearch", docId);
        db.update("FtsSearch", cvs, selection, null);
    }

    public static void updateFtsEntry(SQLiteDatabase db, ContentValues values) {
        updateSubject(db, values);
    }

    public static void updateParticipantsFromValues(SQLiteDatabase db, ContentValues values) {
        // add participant to FTS
        String rowId = values.getAsString("_id");
        updateParticipantsFor(db, rowId);
    }

    public static void updateParticipantsFor(SQLiteDatabase db, String rowId) {
        // A null row id does nothing. Each flag marks the first recipient of its type, so no comma
        // comes before it.
        if (rowId != null) {
            StringBuilder toSegment = new StringBuilder();
            StringBuilder ccSegment = new StringBuilder();
            StringBuilder fromSegment = new StringBuilder();

            boolean isTo = true;
            boolean isFrom = true;
            boolean isCc = true;
            try (Cursor cur = queryContacts(db, rowId, new Integer[]{})) {
                while (cur.moveToNext()) {
                    // Rows with a null field type are skipped, and types other than 0, 1 and 2 are
                    // ignored.
                    if (!cur.isNull(3)) {
                        // field type: 0 = to, 1 = from, 2 = cc
                        switch (cur.getInt(3)) {
                            case 0:
                                toSegment.append(formatRecipient(cur, isTo));
                                isTo = false;
                                break;
                            case 1:
                                fromSegment.append(formatRecipient(cur, isFrom));
                                isFrom = false;
                                break;
                            case 2:
                                ccSegment.append(formatRecipient(cur, isCc));
                                isCc = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // The participant columns are written even when the cursor returned no rows, in which
            // case updateParticipants writes nothing.
            updateParticipants(db, rowId, toSegment, ccSegment, fromSegment);
        }
    }

    static void updateParticipantsForAll(SQLiteDatabase db, String[] sel) {
        for (String messageId : sel) {
            updateParticipantsFor(db, messageId);
        }
    }

    public static void updateSubject(SQLiteDatabase db, ContentValues values) {
        // The subject and participants are refreshed only when bit 1 of state is set; otherwise
        // the FTS row is left as it is.
        if ((values.getAsLong("state") & 1L) != 0) {
            Long docId = values.getAsLong("_id");
            String selection = "docid = " + docId;
            ContentValues cvs = new ContentValues();
            cvs.put("subject", values.getAsString("subject"));
            Logger2.debug("MessageProvider", "Updating subject in %s table with Id %d ", "FtsSearch", docId);
            db.update("FtsSearch", cvs, selection, null);
            updateParticipantsFromValues(db, values);
        }
    }
}
