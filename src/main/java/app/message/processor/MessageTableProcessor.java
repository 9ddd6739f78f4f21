/*
 * Processes message-table requests on top of the openable-table base. On insert, conversation and
 * sender fields move out of the row values into a separate extras set. After the insert, those
 * extras feed the full-text index, two cache entries and the database extras store, and the staged
 * MIME file is moved to the new row's URI. On update, provider-owned columns are stripped, the
 * rows are written through DbQueryUtils, and a staged file is moved when both account and MIME URI
 * are given. Queries can switch to the Message_View table and its column map.
 */
package app.message.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.MessageContract;
import app.common.AppLogger;

import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageFileUtils;
import com.garrobex.message.provider.MessageFtsHelper;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;
import com.garrobex.message.provider.processor.MessageProcessor;
import com.garrobex.message.provider.processor.OpenableTableProcessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Processor for the Message table. Deletes only hide rows, and queries switch
 * to the Message_View table when extra columns are needed.
 */
public class MessageTableProcessor extends OpenableTableProcessor {

    public MessageTableProcessor(MessageProvider2 messageProvider, ProviderEntry entry,
                                 Uri uri, int match, String selection, String[] selectionArgs) {
        super(messageProvider, entry, uri, match, selection, selectionArgs);
        // Starts with the plain message column map; setProjection may replace it with the view
        // map.
        this.columnMap = MessageProvider2.getMessageColumnMap();
    }

    @Override
    public int update(final SQLiteDatabase db, final ContentValues values) {
        // Strips client-locked columns from values in place before the write; its result is handed
        // to onUpdated as the old values.
        final ContentValues oldValues = prepareUpdate(db, values);

        final String tableName = getTableName();
        AppLogger.debugValues("MessageProvider", values, "MessageTableProcessor: Updating %s", tableName);
        // Reported as the number of rows changed.
        int updatedRows = DbQueryUtils.updateValues(db, tableName, values, getSelection(), getSelectionArgs());
        AppLogger.info("MessageProvider", "pimUpdate: updated %d rows in table %s", updatedRows, tableName);
        // Runs after the write, so any staged-file move happens only once the row update has been
        // issued.
        onUpdated(db, values, oldValues);
        return updatedRows;
    }

    @Override
    public String[] getDefaultProjection() {
        return MessageContract.MessageTable.projection;
    }

    @Override
    public void onInserted(final SQLiteDatabase db, final Uri uri,
                           final ContentValues values, final ContentValues extras) {
        AppLogger.debug("MessageProvider", "postProcessMessageInsert: %s", uri);
        String id = uri.getLastPathSegment();
        // Works on a copy so _id, entity_uri and sender can be added without changing the caller's
        // values.
        ContentValues fullMessageValues = new ContentValues(values);
        fullMessageValues.put("_id", id);
        if (values.getAsString("entity_uri") == null) {
            fullMessageValues.put("entity_uri", uri.toString());
        }
        // sender is taken from extras because prepareInsert moved it out of the row values; it is
        // added before the full-text row is written.
        fullMessageValues.put("sender", extras.getAsString("sender"));
        MessageFtsHelper.insertFtsRow(db, fullMessageValues);
        // Added only after the full-text insert, so sender_address reaches the cache but not the
        // full-text row.
        fullMessageValues.put("sender_address", extras.getAsString("sender_address"));
        provider.putCachedValues(tableInfo.accountId, Long.valueOf(id), fullMessageValues);
        // Extras are cached under the key "extras:" plus the account id, which keeps them apart
        // from the message row cached under the same message id.
        provider.putCachedValues("extras:" + tableInfo.accountId, Long.valueOf(id), extras);
        /*
         * Extras are stored in the db as well.
         */
        MessageProvider2.putExtras(db, tableInfo.accountId, Long.valueOf(id), extras);
        // Uses the caller's values, so the staged file is looked up by the MIME URI the client
        // inserted and then moved to the new row's URI.
        MessageFileUtils.moveStagedFile(provider.getContext(), values.getAsLong("account_id"), values.getAsString("message_mime_uri"), uri);
    }

    @Override
    public void onUpdated(final SQLiteDatabase db, final ContentValues values,
                          final ContentValues oldValues) {

        final Long newAccountId = values.getAsLong("account_id");
        final String newmimeUri = values.getAsString("message_mime_uri");

        // Both account_id and a non-empty message_mime_uri are needed; an update that carries only
        // one of them moves no file.
        if (newAccountId != null && !TextUtils.isEmpty(newmimeUri)) {
            // Move staged file to its place
            MessageFileUtils.moveStagedFile(
                    provider.getContext(),
                    values.getAsLong("account_id"),
                    values.getAsString("message_mime_uri"), uri);
        }
        super.onUpdated(db, values, oldValues);
    }

    @Override
    public ContentValues prepareInsert(final SQLiteDatabase db, final ContentValues values) {
        // values is changed in place; the returned set holds the fields taken out of the row.
        MessageProcessor.checkColumns(values, MessageContract.MessageTable.valueColumns);
        final ContentValues extras = new ContentValues();
        /**
         * Default the timestamp to now when the client leaves it out.
         */
        if (values.getAsLong("timestamp") == null) {
            // Example: an insert without a timestamp gets the current time in epoch milliseconds.
            values.put("timestamp", System.currentTimeMillis());
        }

        // account_id is copied but stays in values because the message row keeps it; each later
        // field is removed right after copying so it is not written as a column.
        MessageProcessor.copyIfPresent(extras, values, "account_id");
        MessageProcessor.copyIfPresent(extras, values, "conversation_server_id");
        values.remove("conversation_server_id");
        MessageProcessor.copyIfPresent(extras, values, "conversation_entity_uri");
        values.remove("conversation_entity_uri");
        MessageProcessor.copyIfPresent(extras, values, "conversation_mime_type");
        values.remove("conversation_mime_type");
        MessageProcessor.copyIfPresent(extras, values, "sender");
        values.remove("sender");
        MessageProcessor.copyIfPresent(extras, values, "sender_address");
        values.remove("sender_address");
        // download_images is dropped without being copied into extras.
        values.remove("download_images");
        return extras;
    }

    @Override
    public void setProjection(SQLiteDatabase db, String[] defaultProjection) {
        super.setProjection(db, defaultProjection);
        // hidden=0 is added only when match is 0 and hard is false; other matches and hard queries
        // also return hidden rows.
        if ((match == 0) && !hard) {
            /* For normal queries, exclude hidden messages. */
            selection = DbQueryUtils.appendWhere("hidden=0", selection);
        }

        // A null projection gives an empty set, so in that case only the selection can trigger the
        // view switch.
        Set<String> projectionSet = (projection != null)
                ? new HashSet<String>(Arrays.asList(projection))
                : Collections.<String>emptySet();
        // If any column in messageExtraColumns appears in the selection or the projection, the
        // query runs on Message_View with the view column map; the first hit ends the loop.
        for (String column : MessageProvider2.messageExtraColumns) {
            if (DbQueryUtils.matchesPattern(selection, column)
                    || projectionSet.contains(column)) {
                columnMap = MessageProvider2.getMessageViewColumnMap();
                setTableName("Message_View");
                break;
            }
        }
    }

    @Override
    public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
        /* these values may not be changed by the client */
        values.remove("conversation_server_id");
        values.remove("conversation_entity_uri");
        values.remove("conversation_mime_type");
        values.remove("creation_timestamp");
        values.remove("entity_uri");
        values.remove("sender");
        values.remove("sender_address");
        values.remove("body_preview");
        return super.prepareUpdate(db, values);
    }

    /**
     * Hides the message, sets deleted to 2 and detaches it from its conversation.
     */
    @Override
    public void prepareLocalDelete(SQLiteDatabase db, ContentValues values) {
        // hidden is stored as the string "1", while deleted gets a numeric code: 2 for a local
        // delete here and 4 for a sent-draft delete below.
        values.put("hidden", "1");
        values.put("deleted", 2);
        values.putNull("conversation_id");
    }

    /**
     * Hides the message, sets deleted to 4 and detaches it from its conversation.
     */
    @Override
    public void prepareSentDraftDelete(SQLiteDatabase db, ContentValues values) {
        values.put("hidden", "1");
        values.put("deleted", 4);
        values.putNull("conversation_id");
    }

    /**
     * Applies the parent's soft delete, then hides the message and detaches it
     * from its conversation.
     */
    @Override
    public void prepareSoftDelete(SQLiteDatabase db, ContentValues values) {
        // The base soft delete fills values first; the puts below then overwrite whatever it
        // stored for hidden and conversation_id.
        super.prepareSoftDelete(db, values);
        values.put("hidden", "1");
        values.putNull("conversation_id");
    }
}
