/*
 * Action that does no work: run ignores its arguments and always returns CANCEL, and isRetryable
 * always returns false. ActionPlanner queues it as ACCOUNT_DELETE's last forward step.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

public class CancelAction extends Action {
    protected CancelAction(MessageProvider2 provider) {
        super(provider);
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db,
            ChangeInfo change) {
        return ActionResult.CANCEL;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

}
