/*
 * Sets or clears the hidden flag of one Message row by id and resets its creation timestamp to the
 * current time.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

public class UnhideMessage extends Action {
    private Long messageId;
    private boolean unhide;

    protected UnhideMessage(MessageProvider2 provider, Long messageId, boolean unhide) {
        super(provider);
        this.messageId = messageId;
        this.unhide = unhide;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        // Update the creationTimestamp as well.
        ContentValues values = new ContentValues();
        // hidden is written as the string "0" when unhiding and "1" when hiding.
        values.put("hidden",
                unhide ? "0" : "1");
        values.put("creation_timestamp", System.currentTimeMillis());

        int count = db.update("Message",
                values,
                "_id=?",
                new String[]{messageId.toString()});

        // A missing row gives count 0, which is logged and reported as FAILURE, for example for an
        // id that was already deleted.
        if (count <= 0) {
            Logger2.warn("MessageProvider",
                    "Unhide: FAILED for rowId:%d",
                    messageId);
        }

        return count > 0 ? ActionResult.SUCCESS : ActionResult.FAILURE;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
