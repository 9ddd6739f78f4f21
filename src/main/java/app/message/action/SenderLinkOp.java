/*
 * For a Message change, links the row named by changeInfo.getRowId() to a recipients record that
 * matches the string from MessageDb.getContactIds. It reuses an existing record or inserts one
 * from values. Other tables are ignored, and SUCCESS is returned either way.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import messaging.store.MessageDb;

public class SenderLinkOp extends Action {

    private String table;
    private ContentValues values;

    protected SenderLinkOp(MessageProvider2 owner, String table, ContentValues values) {
        super(owner);
        this.table = table;
        this.values = values;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        switch (this.table) {
            case "Message":
                String delimitedSenders = MessageDb.getContactIds(db, changeInfo.getRowId());
                long recipientsId = MessageDb.findRecipientsId(db, delimitedSenders);
                // A negative id means no match; insertRecipients is tried once, and if it also
                // returns a negative id, the message row is left unlinked.
                if (recipientsId < 0) {
                    // Try inserting the contactId's
                    recipientsId = MessageDb.insertRecipients(db, this.values, delimitedSenders);
                }
                if (recipientsId >= 0) {
                    MessageDb.updateRecipientId(db, changeInfo.getRowId(), recipientsId);
                }
        }
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
