/*
 * Sync manager for the priority content authority that turns incoming content values into batched
 * provider operations. The constructor wires in the authority, sync definition, anchor table and
 * database helper. It then registers three handlers named Conversation, Message and
 * MessageContact. Each handler is a UriOperations subclass that overrides only the operations it
 * supports and builds its target URI from the values. An override that returns false queues
 * nothing for that row.
 */
package priority.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import app.common.Logger2;

import com.garrobex.priority.provider.PriorityContract;

import app.galsarel.provider.MessageContract;

import content.batch.ContentSyncAnchorTable;
import content.batch.ContentSyncManager;
import content.batch.UriOperations;

import crypto.OperationBatch;

public class PriorityProvider extends ContentSyncManager {
    public PriorityProvider(final Context context, final SQLiteOpenHelper helper) {
        super(context, PriorityContract.AUTHORITY, MessageContract.SYNC_DEFINITION, null, ContentSyncAnchorTable.forType(1), helper);
        setAuthorityUri(PriorityContract.BASE_URI);
        setDatabaseHelper(helper);

        registerConversation();
        registerMessage();
        registerMessageContact();
    }

    private void registerMessageContact() {
        // Sender rows support only delete and insert. For both, mime_type is read and then
        // removed, so it is never written to the sender table.
        UriOperations operations = new UriOperations(PriorityContract.EmailSenderContract.URI) {

            @Override
            protected boolean deleteWithValues(final ContentValues values, final OperationBatch batch) {
                String mimeType = values.getAsString("mime_type");
                values.remove("mime_type");

                // Only the email-sender type is queued. A missing type is skipped silently and any
                // other type is logged, and both cases return false.
                if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(mimeType)) {
                    return super.addDeleteOperation(PriorityContract.EmailSenderContract.URI,
                            values,
                            batch);
                } else if (mimeType != null) {
                    // Unknown mime-types are logged and skipped.
                    Logger2.warn("MessageProvider", "Unable to sync priority delete for mime-type: %s", mimeType);
                }
                return false;
            }

            @Override
            protected boolean insertNewContent(final Context context, final ContentValues values, final OperationBatch batch) {
                String mimeType = values.getAsString("mime_type");
                values.remove("mime_type");

                if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(mimeType)) {
                    return super.addInsertOperation(PriorityContract.EmailSenderContract.URI,
                            values,
                            batch);
                } else if (mimeType != null) {
                    // Unknown mime-types are logged and skipped.
                    Logger2.warn("MessageProvider", "Unable to sync priority insert for mime-type: %s", mimeType);
                }

                return false;
            }
        };
        // Rows in this handler are keyed by account_id together with duid.
        operations.setKeyColumns("account_id", "duid");
        registerHandler("MessageContact", operations);
    }

    private void registerConversation() {
        registerHandler("Conversation", new UriOperations(PriorityContract.EmailConversationContract.URI) {
            @Override
            protected boolean updateValues(final Context context, final ContentValues values, final OperationBatch batch) {
                // Conversations support update only. A row without _id returns false and queues
                // nothing; otherwise the update targets the conversation URI with that id
                // appended.
                Long conversationId = values.getAsLong(BaseColumns._ID);
                // Conversations are addressed by their local id.
                if (conversationId != null) {
                    return super.addUpdateOperation(ContentUris.withAppendedId(PriorityContract.EmailConversationContract.URI, conversationId), values, batch, null);
                }
                return false;
            }
        });
    }

    private void registerMessage() {
        registerHandler("Message", new UriOperations(PriorityContract.EmailMessageContract.URI) {
            @Override
            protected boolean deleteWithValues(final ContentValues values, final OperationBatch batch) {
                // Meeting-message rows go to the meeting-message URI and all others, including
                // rows without a mime_type, go to the email-message URI; insert and update make
                // the same choice.
                Uri uri = "vnd.android.cursor.item/vnd.bb.meeting-message".equals(values.getAsString("mime_type")) ?
                        PriorityContract.MeetingMessageContract.URI :
                        PriorityContract.EmailMessageContract.URI;

                // Deletes use a longer path: base, account_id, optional sender address, then _id.
                // For account 3, sender s and id 42 the path ends in 3/s/42, and with a null or
                // empty sender it ends in 3/42. A missing account_id or _id fails on unboxing with
                // NullPointerException.
                uri = Uri.withAppendedPath(uri, Long.toString(values.getAsLong("account_id")));

                String senderAddress = values.getAsString("sender_address");

                if (senderAddress != null && !senderAddress.isEmpty()) {
                    uri = Uri.withAppendedPath(uri, senderAddress);
                }

                uri = Uri.withAppendedPath(uri, Long.toString(values.getAsLong(BaseColumns._ID)));

                return super.addDeleteOperation(uri, values, batch);
            }

            @Override
            protected boolean insertNewContent(final Context context, final ContentValues values, final OperationBatch batch) {
                Uri uri = "vnd.android.cursor.item/vnd.bb.meeting-message".equals(values.getAsString("mime_type")) ?
                        PriorityContract.MeetingMessageContract.URI :
                        PriorityContract.EmailMessageContract.URI;

                // Inserts and updates address the row as base URI plus _id, so id 42 gives
                // base/42; _id must be present for the same unboxing reason.
                uri = Uri.withAppendedPath(uri, Long.toString(values.getAsLong(BaseColumns._ID)));

                return super.addInsertOperation(uri, values, batch);
            }

            @Override
            protected boolean updateValues(final Context context, final ContentValues values, final OperationBatch batch) {
                Uri uri = "vnd.android.cursor.item/vnd.bb.meeting-message".equals(values.getAsString("mime_type")) ?
                        PriorityContract.MeetingMessageContract.URI :
                        PriorityContract.EmailMessageContract.URI;

                uri = Uri.withAppendedPath(uri, Long.toString(values.getAsLong(BaseColumns._ID)));

                return super.addUpdateOperation(uri, values, batch, null);
            }
        });
    }

    public void addExtraOperations(final OperationBatch batch, final Uri uri, final long version, final String whereSql) {

    }
}
