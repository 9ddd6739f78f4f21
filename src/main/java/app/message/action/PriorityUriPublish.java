/*
 * Either removes data for a message id or enqueues a bare URI on the sync adapter, depending on
 * which constructor built the action. A URI containing contactinfo goes to the ContactInfo table
 * with account -1, and any other URI goes to Message with the change's account. Both enqueues pass
 * -1 as the second argument.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import content.batch.ContentSyncManager;

public class PriorityUriPublish extends Action {
    Long batchId;
    String uri;

    /**
     * Each of the two constructors sets exactly one of uri and messageId and leaves the other
     * null.
     */
    Long messageId;

    protected PriorityUriPublish(MessageProvider2 provider, Long batchId, String uri) {
        super(provider);
        this.batchId = batchId;
        this.uri = uri;

        messageId = null;
    }

    protected PriorityUriPublish(MessageProvider2 provider, Long batchId, Long messageId) {
        super(provider);
        this.batchId = batchId;
        uri = null;

        this.messageId = messageId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        ContentSyncManager mSyncAdapter = provider.getSyncAdapter(context);
        ActionResult ret = ActionResult.FAILURE;

        // messageId is checked first, so removal takes precedence; with both fields null the
        // result stays FAILURE.
        if (messageId != null) {
            if (mSyncAdapter.removeAllAccountData(messageId)) {
                ret = ActionResult.SUCCESS;
            }
        } else if (uri != null) {
            // This is a plain substring test, so contactinfo anywhere in the URI selects this
            // branch.
            if (uri.contains("contactinfo")) {
                ContentValues values = new ContentValues();
                values.put("uri", uri);
                if (mSyncAdapter.enqueue("ContactInfo",
                        -1,
                        -1L,
                        batchId.toString(), values)) {
                    ret = ActionResult.SUCCESS;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("uri", uri);
                if (mSyncAdapter.enqueue("Message",
                        -1,
                        change.getAccountId(),
                        batchId.toString(), values)) {
                    ret = ActionResult.SUCCESS;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
