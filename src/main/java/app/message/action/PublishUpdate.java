/*
 * Enqueues already prepared row values for one table on the provider's sync adapter, keyed by the
 * change's account and this batch id; the enqueue result becomes the action result.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class PublishUpdate extends Action {
    ContentValues values;
    String table;
    Long batchId;

    /**
     * Selects the second enqueue argument: 1 when true, 0 when false.
     */
    boolean publishAsNew;

    protected PublishUpdate(MessageProvider2 provider, String table, Long batchId,
                            ContentValues values, boolean publishAsNew) {
        super(provider);
        this.table = table;
        this.batchId = batchId;

        this.values = values;
        this.publishAsNew = publishAsNew;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        ContentSyncManager mSyncAdapter = provider.getSyncAdapter(context);
        // values must be non-null, since its entity_uri is read here for the log line before the
        // enqueue.
        Logger2.debug("MessageProvider",
                "processChangeLog:batch %d publish update data %s",
                batchId,
                values.getAsString("entity_uri"));
        if (mSyncAdapter.enqueue(table, publishAsNew ? 1 : 0,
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
