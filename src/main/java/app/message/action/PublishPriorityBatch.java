/*
 * Publishes a finished batch on the sync adapter and then on the contact adapter, using the batch
 * id as the key for both.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class PublishPriorityBatch extends Action {
    Long batchId;

    public PublishPriorityBatch(MessageProvider2 provider, Long batchId) {
        super(provider);
        this.batchId = batchId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        ContentSyncManager mSyncAdapter = provider.getSyncAdapter(context);
        ContentSyncManager mContactAdapter = provider.getContactAdapter(context);
        ActionResult result = ActionResult.SUCCESS;
        String id = batchId.toString();

        // The contact batch is published only after the main batch succeeds; a main failure clears
        // pending entries on both adapters and fails the action.
        if (!mSyncAdapter.publish(id, true)) {
            result = ActionResult.FAILURE;
            mSyncAdapter.clearPending(id);
            mContactAdapter.clearPending(id);
        } else {
            // A contact publish failure is only logged and its pending entries cleared; the result
            // stays SUCCESS.
            if (!mContactAdapter.publish(id, true)) {
                Logger2.warn("MessageProvider", "Failed to publish priority data for batch: %s", id);
                mContactAdapter.clearPending(batchId.toString());
            }
        }

        return result;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
