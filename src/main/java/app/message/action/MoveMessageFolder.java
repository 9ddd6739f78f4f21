/*
 * Queues a folder move for one message on the sync adapter. run builds URIs from the old and new
 * folder ids. It fills a fresh ContentValues with the new folder as the linked entity, the
 * message's entity URI and the old folder URI. It then enqueues that under the move_message table
 * with the change's account and this batch id.
 */
package app.message.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;
import app.datagraph.DataGraphMapper;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class MoveMessageFolder extends Action {
    Long batchId;
    String entityUri;
    Long oldFolderId;
    Long newFolderId;

    protected MoveMessageFolder(MessageProvider2 provider, Long batchId, String entityUri, Long oldFolderId, Long newFolderId) {
        super(provider);
        this.batchId = batchId;
        this.entityUri = entityUri;
        this.oldFolderId = oldFolderId;
        this.newFolderId = newFolderId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        // Both folder ids must be non-null, since withAppendedId unboxes them to long.
        Uri oldFolderUri = ContentUris.withAppendedId(FolderContract.FolderColumns.folderUri, oldFolderId);
        Uri newFolderUri = ContentUris.withAppendedId(FolderContract.FolderColumns.folderUri, newFolderId);

        Logger2.info("MessageProvider",
                "Change message folder from: %d, to: %d",
                oldFolderId,
                newFolderId);

        ContentValues values = new ContentValues();
        // Only the folder link is filled here; the conversation and sender links are passed as
        // null.
        provider.putLinkedEntityUris(newFolderUri, null, null, values);
        values.put("entity_uri", entityUri);
        DataGraphMapper.putOldFolderUri(oldFolderUri, values);

        ContentSyncManager mSyncAdapter = provider.getSyncAdapter(context);
        // The enqueue result alone decides SUCCESS or FAILURE; 0 is passed as the second argument.
        if (mSyncAdapter.enqueue("move_message", 0,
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
