/*
 * Reads recent rows from the message provider and passes each one to writeRow, which a subclass
 * implements against the database given to the constructor. Conversations and messages are limited
 * to the last 30 days and to at most 1000 rows, newest first. Every non-null column is copied as a
 * string. Messages are sent to an email or a meeting URI according to their MIME type, and
 * accounts of field type 1 are mapped to four fixed keys. The three sync methods share no state
 * beyond the context and database, so they can run in any order.
 */
package app.sync5;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.galsarel.provider.MessageContract;
import app.common.UpdateReminder;

import com.garrobex.priority.provider.PriorityContract;

import java.util.concurrent.TimeUnit;

/*
 * Copies recent conversations, messages and accounts row by row to writeRow.
 */
public abstract class SyncTask
{
	/**
	 * 30 days is 2,592,000,000 ms. Rows whose timestamp is at or before now minus this value are
	 * excluded.
	 */
	private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(30);
	/**
	 * Appended to the sort order as a LIMIT clause, because the resolver query call has no
	 * separate limit argument.
	 */
	private static final long BS_BATCH_LIMIT = 1000L;

	private final Context context;
	private final SQLiteDatabase database;

	public SyncTask(Context c, SQLiteDatabase db)
	{
		context = c;
		database = db;
	}

	private Cursor queryRecentConversations()
	{
		long mostRecent = System.currentTimeMillis() - MAX_AGE_MILLIS;
		// The UpdateReminder check chooses the extended or the basic conversation projection, so
		// the set of copied columns differs between the two cases.
		String[] projection = UpdateReminder.profileIntentSenderSupported(context)
			? MessageContract.ConversationTable.EXTENDED_PROJECTION
			: MessageContract.ConversationTable.BASIC_PROJECTION;

		return context.getContentResolver().query(
			MessageContract.ConversationTable.CONTENT_URI,
			projection,
			"last_message_timestamp>?",
			new String[]{Long.toString(mostRecent)},
			"last_message_timestamp DESC LIMIT " + Long.toString(BS_BATCH_LIMIT)
		);
	}

	private Cursor queryAccountsByType(int i_TYPE)
	{
		return context.getContentResolver().query(
			MessageContract.AccountTable.CONTENT_URI,
			new String[]{"account_id", "friendly_name", "address", "contact_info_id"},
			"field_type=?",
			new String[]{Integer.toString(i_TYPE)},
			null
		);
	}

	private Cursor queryRecentPendingMessages()
	{
		long mostRecent = System.currentTimeMillis() - MAX_AGE_MILLIS;

		return context.getContentResolver().query(
			MessageContract.MessageTable.CONTENT_URI,
			MessageContract.MessageTable.PROJECTION,
			"deleted=? AND timestamp>?",
			new String[]{"0", Long.toString(mostRecent)},
			"timestamp DESC LIMIT " + Long.toString(BS_BATCH_LIMIT)
		);
	}

	public void syncConversations()
	{
		ContentValues cvs = null;

		try (final Cursor convoCursor = queryRecentConversations())
		{
			if ((convoCursor != null) && (convoCursor.moveToFirst()))
			{
				cvs = new ContentValues();
				final int cc = convoCursor.getColumnCount();

				do
				{
					// One ContentValues is reused for every row. Clearing it drops columns that
					// were non-null in the previous row but are null in this one.
					cvs.clear();
					for (int c = 0; c < cc; ++c)
					{
						String value = convoCursor.getString(c);
						if (value != null)
						{
							cvs.put(convoCursor.getColumnName(c), value);
						}
					}

					// The row's _id becomes the last path segment of the target URI.
					long convoId = cvs.getAsLong(BaseColumns._ID);
					Uri insertUri = ContentUris.withAppendedId(
						PriorityContract.EmailConversationContract.URI,
						convoId
					);

					writeRow(database, insertUri, cvs);
				} while (convoCursor.moveToNext());
			}
		}
	}

	public void syncMessages()
	{
		ContentValues cvs = null;

		try (final Cursor msgCursor = queryRecentPendingMessages())
		{
			if ((msgCursor != null) && (msgCursor.moveToFirst()))
			{
				cvs = new ContentValues();
				final int cc = msgCursor.getColumnCount();

				do
				{
					cvs.clear();
					for (int c = 0; c < cc; ++c)
					{
						String value = msgCursor.getString(c);
						if (value != null)
						{
							cvs.put(msgCursor.getColumnName(c), value);
						}
					}

					long msgId = cvs.getAsLong(BaseColumns._ID);
					String mimeType = cvs.getAsString("mime_type");
					Uri insertUri;

					// Rows with any other MIME type, or with none, are read but never written.
					if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType))
					{
						insertUri = ContentUris.withAppendedId(
							PriorityContract.EmailMessageContract.URI,
							msgId
						);
						writeRow(database, insertUri, cvs);
					}
					else if ("vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType))
					{
						insertUri = ContentUris.withAppendedId(
							PriorityContract.MeetingMessageContract.URI,
							msgId
						);
						writeRow(database, insertUri, cvs);
					}
				} while (msgCursor.moveToNext());
			}
		}
	}

	public void syncAccounts()
	{
		ContentValues values = null;

		try (final Cursor accountCursor = queryAccountsByType(1))
		{
			if ((accountCursor != null) && (accountCursor.moveToFirst()))
			{
				int aI;
				int aA;
				int aF;
				int aCIi;
				// All four columns must be present in the cursor, or no account is written. The
				// assignments inside the test keep each column index for the loop.
				if (
					((aI = accountCursor.getColumnIndex("account_id")) != -1) &&
					((aA = accountCursor.getColumnIndex("address")) != -1) &&
					((aF = accountCursor.getColumnIndex("friendly_name")) != -1) &&
					((aCIi = accountCursor.getColumnIndex("contact_info_id")) != -1)
				)
				{
					values = new ContentValues(4);

					do
					{
						values.put("account_id", accountCursor.getLong(aI));
						// contact_info_id is read as an int and stored under the key duid. values
						// is not cleared between rows because each row overwrites all four keys.
						values.put("duid", accountCursor.getInt(aCIi));
						values.put("friendly_name", accountCursor.getString(aF));
						values.put("address", accountCursor.getString(aA));

						writeRow(database, PriorityContract.EmailSenderContract.URI, values);
					} while (accountCursor.moveToNext());
				}
			}
		}
	}

	/**
	 * Receives the constructor's database, the target URI and the row's values. The same
	 * ContentValues object is cleared or overwritten after the call returns, so its contents are
	 * valid only during the call.
	 */
	protected abstract void writeRow(SQLiteDatabase db, Uri uri, ContentValues values);
}
