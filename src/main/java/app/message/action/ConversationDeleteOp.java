/*
 * Wraps its one conversation id in a single-element list and hands it to
 * MessageFtsHelper.deleteFtsRows, then reports success. No other table is touched here, and the op
 * reports itself as not retryable.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageFtsHelper;
import com.garrobex.message.provider.MessageProvider2;

import java.util.ArrayList;

public class ConversationDeleteOp extends Action {

    private Long conversationId;

    protected ConversationDeleteOp(MessageProvider2 owner, Long conversationId) {
        super(owner);
        this.conversationId = conversationId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // deleteFtsRows takes a list, so the single id goes into a one-element ArrayList.
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(this.conversationId);
        MessageFtsHelper.deleteFtsRows(db, ids);
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
