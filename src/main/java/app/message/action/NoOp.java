/*
 * An action whose run does nothing: it touches neither the database nor changeInfo, always returns
 * SUCCESS, and reports itself as not retryable.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

public class NoOp extends Action {

    protected NoOp(MessageProvider2 owner) {
        super(owner);
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

}
