/*
 * Static helpers over the message tables. They read a message's contact ids as a comma-joined
 * string, find or insert a MessageRecipients row for such a string, and point a Message row's
 * recipients_id at that row. Query errors in the two readers are logged and turned into "" or -1
 * rather than thrown.
 */
package messaging.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

public class MessageDb
{
    /**
     * Joins the ids in ascending order; for example, contacts 7, 3 and 12 give "3,7,12". No rows
     * or a query error give "". Sorting makes the same set of contacts always yield the same
     * string, which findRecipientsId matches exactly.
     */
    public static String getContactIds(SQLiteDatabase db,
                                       long messageId)
    {
        Cursor cursor           = null;
        String contactIdsString = "";

        try
        {
            final StringBuilder query;

            query = new StringBuilder(95);
            query.append("SELECT contact_info_id");
            query.append("  FROM MessageContact");
            query.append(" WHERE message_id");
            // messageId is a long, so concatenating it adds only digits and an optional minus
            // sign.
            query.append("=" + messageId);
            query.append(" ORDER BY contact_info_id ASC");

            cursor = db.rawQuery(query.toString(), null);

            if(cursor != null)
            {
                int columnIndex = cursor.getColumnIndex("contact_info_id");

                // The initial capacity allows about five characters per id; the builder grows if
                // it needs more.
                StringBuilder contactIdsBuilder = new StringBuilder(cursor.getCount() * 5);

                while(cursor.moveToNext())
                {
                    final long contactId;

                    contactId = cursor.getLong(columnIndex);

                    // A comma goes before every id except the first.
                    if(contactIdsBuilder.length() != 0)
                    {
                        contactIdsBuilder.append(",");
                    }

                    contactIdsBuilder.append(contactId);
                }

                cursor.close();
                contactIdsString = contactIdsBuilder.toString();
            }
        }
        catch(SQLException sqlex)
        {
            Logger2.errorWithCause("MessageProvider", sqlex, "getMessageContactIds - query error");
        }

        return contactIdsString;
    }

    /**
     * Matches recipient_ids exactly through a bound argument. Returns the first matching row's
     * _id, or -1 when nothing matches or the query fails.
     */
    public static long findRecipientsId(SQLiteDatabase db,
                                        String recipientIds)
    {
        long   messageRecipientsId = -1;
        Cursor cursor              = null;

        try
        {
            final StringBuilder query;
            query = new StringBuilder(100);
            query.append("SELECT _id");
            query.append("  FROM MessageRecipients");
            query.append(" WHERE recipient_ids");
            query.append("=?");

            cursor = db.rawQuery(query.toString(), new String[]{String.valueOf(recipientIds)});

            if(cursor != null)
            {
                if(cursor.moveToNext())
                {
                    messageRecipientsId = cursor.getLong(0);
                }

                cursor.close();
            }
        }
        catch(SQLException sqlex)
        {
            Logger2.errorWithCause("MessageProvider", sqlex, "getMessageRecipientsEntry - query error");
        }

        return messageRecipientsId;
    }

    /**
     * The values argument is replaced by a fresh ContentValues holding only recipient_ids.
     * SQLiteDatabase.insert returns the new row id, or -1 on failure.
     */
    public static long insertRecipients(SQLiteDatabase db,
                                        ContentValues values, String recipientIds)
    {
        values = new ContentValues();
        values.put("recipient_ids", recipientIds);

        return db.insert("MessageRecipients", null, values);
    }

    /**
     * Sets recipients_id on the Message row whose _id equals id; nothing changes when no row
     * matches.
     */
    public static void updateRecipientId(SQLiteDatabase db,
                                         long id,
                                         long recipientsId)
    {
        final String where;
        final ContentValues values;

        where = "_id = " + id;
        values = new ContentValues();
        values.put("recipients_id", recipientsId);

        db.update("Message", values, where, null);
    }
}
