/*
 * Dispatches on the table name: Message values go to MessageFtsHelper.updateParticipantsFromValues
 * and MessageBody values go to updateBody. Any other table is ignored, and success is returned in
 * every case.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageFtsHelper;
import com.garrobex.message.provider.MessageProvider2;

public class EntityDeleteOp extends Action {

    private String table;
    private ContentValues values;

    protected EntityDeleteOp(MessageProvider2 owner, String table, ContentValues values) {
        super(owner);
        this.table = table;
        this.values = values;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // Switching on a String throws NullPointerException when table is null; unknown names
        // match no case and do no work.
        switch (this.table) {
            case "Message":
                MessageFtsHelper.updateParticipantsFromValues(db, this.values);
                break;
            case "MessageBody":
                MessageFtsHelper.updateBody(context, db, this.values);
        }
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
