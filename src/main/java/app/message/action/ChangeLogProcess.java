/*
 * Turns one logged change into a sync-queue entry for its table, after enriching or side-recording
 * the row values according to the table. Message rows get linked folder, conversation and sender
 * URIs added, and Folder rows of certain types are registered in AccountCache. MessageContact rows
 * get the account id and take the priority enqueue path. Every other table, along with Message and
 * Folder after their extra step, is enqueued through the provider's sync adapter with the batch id
 * as the batch key, and the result of the enqueue call becomes the action result.
 */
package app.message.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.datagraph.DataGraphMapper;
import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.ConversationQueries;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class ChangeLogProcess extends Action {
    /**
     * Row values being published; the Message and MessageContact branches write into this same
     * object before it is enqueued.
     */
    ContentValues values;
    String table;
    Long batchId;

    /**
     * Set only by the five-argument constructor; the MessageContact branch unboxes it, so that
     * table needs this constructor.
     */
    Long accountId;

    protected ChangeLogProcess(MessageProvider2 provider, String table, Long batchId, ContentValues values) {
        super(provider);
        this.table = table;
        this.batchId = batchId;

        this.values = values;
    }

    protected ChangeLogProcess(MessageProvider2 provider, String table, Long batchId, Long accountId, ContentValues values) {
        super(provider);
        this.table = table;
        this.batchId = batchId;

        this.accountId = accountId;

        this.values = values;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        ContentSyncManager mSyncAdapter = provider.getSyncAdapter(context);
        switch (table) {
            case "Message":
                // Requires folder_id in values: withAppendedId takes a primitive long, so a
                // missing value fails on unboxing.
                Uri folderUri = ContentUris.withAppendedId(FolderContract.FolderColumns.folderUri,
                        values.getAsLong("folder_id"));

                ContentValues conversationValues = provider.getEntityValues(db,
                        "Conversation",
                        values.getAsLong("conversation_id"));
                // Stays null when the conversation row is not found, and is then passed on to
                // putLinkedEntityUris as null.
                Uri conversationUri = null;
                if (conversationValues != null) {
                    conversationUri = Uri.parse(conversationValues.getAsString("entity_uri"));
                }

                // The sender URI combines the change's account id with the contact info id looked
                // up for the changed row.
                long contactInfoId = ConversationQueries.getContactInfoId(db,
                        change.getRowId(),
                        change.getAccountId());
                Uri senderUri = DataGraphMapper.buildUriWithIds(MessageContract.AccountTable.CONTENT_URI,
                        change.getAccountId(),
                        contactInfoId);
                provider.putLinkedEntityUris(folderUri, conversationUri, senderUri, values);
                break;
            case "Folder":
                // Add the folder to account cache
                Integer type = values.getAsInteger("type");
                if (type != null) {
                    // Only folder types 5 and 22 are recorded; any other type, or a missing type,
                    // just falls through to the normal enqueue.
                    if (type == 5) {
                        AccountCache.addTrashFolder(change.getAccountId(), values.getAsLong("_id"));
                    } else if (type == 22) {
                        AccountCache.addSearchFolder(change.getAccountId(), values.getAsLong("_id"));
                    }
                }
                break;
            case "MessageContact":
                values.put("account_id", accountId.longValue());
                Logger2.debug("MessageProvider",
                        "processChangeLog:batch %d publish data contactInfoId %s",
                        batchId,
                        values.getAsString("_id"));
                // This table returns here and never reaches the shared enqueue below; the trailing
                // true is passed only on this path.
                if (mSyncAdapter.enqueueWithPriority(table,
                        1,
                        change.getAccountId(),
                        batchId.toString(), values, true)) {
                    return ActionResult.SUCCESS;
                } else {
                    return ActionResult.FAILURE;
                }
            default:
                break;
        }
        // Message, Folder and unlisted tables all end here, enqueued with 1 as the second
        // argument.
        Logger2.debug("MessageProvider",
                "processChangeLog:batch %d publish data %s",
                batchId,
                values.getAsString("entity_uri"));
        if (mSyncAdapter.enqueue(table, 1,
                change.getAccountId(),
                batchId.toString(), values)) {
            return ActionResult.SUCCESS;
        } else {
            return ActionResult.FAILURE;
        }
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
