/*
 * Adds one row to the MessageToProcess table, but only when the values carry both account_id and
 * message_id; otherwise it logs an error and writes nothing.
 */
package mail.queue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

public final class MessageQueueInserter {

    public static void insertMessage(SQLiteDatabase db, ContentValues insertValues) {
        if (!insertValues.containsKey("account_id")
                || !insertValues.containsKey("message_id")) {
            Logger2.error(UnifiedEmailConfig.getAppName(), "Invalid insertion values");
        }
        else {
            // The insert result is not checked or returned.
            db.insert("MessageToProcess", null, insertValues);
        }
    }
}
