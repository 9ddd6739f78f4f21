/*
 * An action whose run always returns SUCCESS without touching the database, the change or any sync
 * queue, and which reports itself as not retryable.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

public class NoopSync extends Action {
    Long batchId;

    public NoopSync(MessageProvider2 provider, Long batchId) {
        super(provider);
        this.batchId = batchId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
