/*
 * Routes one change event to a builder that assembles ContentValues and enqueues them on the
 * provider's contact adapter under the configured table and batch id. Message inserts and
 * conversation updates forward the extra values, while message updates add either the entity id or
 * the previous state flags. Contact inserts carry the sender's name, address and MIME type, and a
 * contact delete re-enqueues the contact only when no matching account row is left. Events without
 * a builder are logged and fail.
 */
package app.message.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class PrioritySync extends Action {
    final private String table;
    final private Long batchId;
    /**
     * Copied into each new ContentValues before the event-specific keys are added, so those keys
     * overwrite matching extras; may be null.
     */
    final private ContentValues extraValues;

    protected PrioritySync(MessageProvider2 provider, String table, Long batchId, ContentValues extraValues) {
        super(provider);
        this.table = table;
        this.batchId = batchId;
        this.extraValues = extraValues;
    }

    /**
     * Keeps an existing _id; otherwise it takes the numeric last segment of the entity URI, so a
     * URI ending in /42 gives _id 42. A non-numeric segment throws NumberFormatException, and the
     * key is simply left out.
     */
    private void putIdFromUri(ContentValues values, String entityUri) {
        if (!values.containsKey(BaseColumns._ID)) {
            try {
                long id = ContentUris.parseId(Uri.parse(entityUri));
                values.put(BaseColumns._ID, id);
            } catch (NumberFormatException e) {
                // Leave this key out
            }
        }
    }

    private ActionResult updateConversation(ContentSyncManager sync, ChangeInfo change) {
        ContentValues values = new ContentValues();
        if (extraValues != null) {
            values.putAll(extraValues);
        }

        // The conversation id is stored under message_id, and _id comes from the entity URI unless
        // the extras already supplied one.
        values.put("message_id", change.getConversationId());
        putIdFromUri(values, change.getEntityUri());

        if (sync.enqueue(table, 0,
                change.getAccountId(),
                batchId.toString(), values)) {
            return ActionResult.SUCCESS;
        } else {
            return ActionResult.FAILURE;
        }
    }

    private ActionResult insertMessage(ContentSyncManager sync, ChangeInfo change) {
        ContentValues values = new ContentValues();
        if (extraValues != null) {
            values.putAll(extraValues);
        }

        // Unlike the other builders, inserts send only the extras, with 1 as the second argument.
        if (sync.enqueue(table, 1,
                change.getAccountId(),
                batchId.toString(), values)) {
            return ActionResult.SUCCESS;
        } else {
            return ActionResult.FAILURE;
        }
    }

    private ActionResult updateMessage(ContentSyncManager sync, ChangeInfo change) {
        ContentValues values = new ContentValues();
        if (extraValues != null) {
            values.putAll(extraValues);
        }

        // Read changes need some values to send: with no extras and no parsable id the map stays
        // empty, and the method fails without enqueuing.
        if (change.isRead()) {
            putIdFromUri(values, change.getEntityUri());

            if (values.size() > 0) {
                // An account_id from the extras takes precedence over the change's account id.
                if (!values.containsKey("account_id")) {
                    values.put("account_id", change.getAccountId());
                }

                if (sync.enqueue(table, -1,
                        change.getAccountId(),
                        batchId.toString(), values)) {
                    return ActionResult.SUCCESS;
                }
            }
        } else {
            // Send the previous message state along with the update
            Long updatedFlags = change.getUpdatedFlags();
            // Without updated flags there is nothing to send, so a non-read update falls through
            // to FAILURE.
            if (updatedFlags != null) {
                values.put("old_message_state", updatedFlags);
                putIdFromUri(values, change.getEntityUri());
                if (sync.enqueue(table, 0,
                        change.getAccountId(),
                        batchId.toString(), values)) {
                    return ActionResult.SUCCESS;
                }
            }
        }

        // Reached when an enqueue fails or when a branch had nothing to send.
        return ActionResult.FAILURE;
    }

    /**
     * Handles a contact delete by counting account rows with the same account, address and
     * field_type 1. It enqueues the account id, row id and MIME type only when none exist: 0
     * matching rows enqueues, while 2 rows returns SUCCESS without enqueuing.
     */
    private ActionResult insertContactIfMissing(ContentSyncManager sync, ChangeInfo change, Context context) {
        ContentValues values = new ContentValues();
        long accountId = change.getAccountId();
        values.put("account_id", accountId);
        values.put("duid", change.getRowId());
        values.put("mime_type", change.getContactMimeType());
        String address = change.getContactAddress();

        int count = 0;
        // Goes through the content resolver rather than the db handle passed to run.
        Cursor cursor = context.getContentResolver().query(MessageContract.AccountTable.CONTENT_URI,
                MessageContract.AccountTable.PROJECTION,
                "account_id =? AND address =? AND field_type =?",
                new String[]{Long.toString(accountId), address, Long.toString(1L)}, null);
        try {
            // A null cursor leaves count at 0, which leads to the enqueue.
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (count == 0) {
            if (sync.enqueue(table, -1,
                    change.getAccountId(),
                    batchId.toString(), values)) {
                return ActionResult.SUCCESS;
            } else {
                return ActionResult.FAILURE;
            }
        } else {
            return ActionResult.SUCCESS;
        }
    }

    private ActionResult insertContact(ContentSyncManager sync, ChangeInfo change) {
        ContentValues values = new ContentValues();
        values.put("account_id", change.getAccountId());
        values.put("duid", change.getRowId());
        values.put("friendly_name", change.getContactName());
        values.put("address", change.getContactAddress());
        values.put("mime_type", change.getContactMimeType());

        if (sync.enqueue(table, 1,
                change.getAccountId(),
                batchId.toString(), values)) {
            return ActionResult.SUCCESS;
        } else {
            return ActionResult.FAILURE;
        }
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        Logger2.info("MessageProvider", "PrioritySync.execute() on %s",
                change.getEvent().name());

        // Every handled event goes to the contact adapter rather than the sync adapter used by the
        // other actions.
        ContentSyncManager contactSyncAdapter = provider.getContactAdapter(context);
        switch (change.getEvent()) {
            case MESSAGE_UPDATE:
                return updateMessage(contactSyncAdapter, change);
            case MESSAGE_INSERT:
                return insertMessage(contactSyncAdapter, change);
            case CONV_UPDATE:
                return updateConversation(contactSyncAdapter, change);
            case CONTACT_FROM_INSERT:
                return insertContact(contactSyncAdapter, change);
            case CONTACT_FROM_DELETE:
                return insertContactIfMissing(contactSyncAdapter, change, context);
            default:
                Logger2.error("MessageProvider", "PrioritySync.execute() unhandled %s",
                        change.getEvent().name());
                return ActionResult.FAILURE;
        }
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
