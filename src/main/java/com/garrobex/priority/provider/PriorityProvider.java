/*
 * Content provider over a SQLite database of priority-state rows for conversations, email
 * messages, meeting messages and senders, addressed as authority/<MIME type
 * path>[/account]/[duid]. Every query, insert, delete and update first calls initManager, so a
 * PriorityStateWatcher feeds processingEnabled before the request is checked. While processing is
 * disabled, queries, inserts and deletes throw OperationCanceledException and updates return 1
 * without work. Inserts and updates on two-id URIs go through insertWithPriority, which merges the
 * stored row, or defaults, with the new priority_state. After the table work, handlers registered
 * per MIME type run, and their exceptions are logged. PrimeTask and ResetTask fill or rebuild the
 * database on an AsyncTask.
 */
package com.garrobex.priority.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.OperationCanceledException;

import common.AppLogger;
import app.priority.PriorityRuleProcessor;
import app.sync5.SyncTask;

import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.priority.provider.PriorityContract.EmailConversationContract;
import com.garrobex.priority.provider.PriorityContract.EmailSenderContract;
import com.garrobex.priority.provider.PriorityContract.PriorityColumns;
import com.garrobex.priority.provider.PriorityContract.ResetContract;
import com.garrobex.priority.provider.data.EmailEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import handlers.DeleteHandler;
import handlers.InsertHandler;
import handlers.SchemaExtension;
import handlers.UpdateHandler;

/**
 * Content provider of the Priority Engine. It creates the Engine's SQLite Database and keeps the priority state of email conversations, email
 * messages, meeting messages and senders in it.
 */
public class PriorityProvider extends PimContentProvider implements PriorityStateWatcher.Listener {
	/**
	 * Fills the priority database in the background while priority processing is enabled
	 */
	private class PrimeTask extends AsyncTask<SQLiteDatabase, Void, Void> {
		/**
		 * Checks processingEnabled when the task runs, not when it was scheduled. Rows from
		 * SyncTask are routed through insertRow, so they take the same URI matching and insert
		 * handlers as client inserts. The order is accounts, then messages, then conversations.
		 */
		@Override
		protected Void doInBackground(final SQLiteDatabase... params) {
			if (processingEnabled) {
				AppLogger.info("Priority", "PriorityProvider: starting prime()"); //$NON-NLS-1$ //$NON-NLS-2$

				final SQLiteDatabase database = params[0];
				final SyncTask syncTask = new SyncTask(getContext(), database) {
					@Override
					protected void writeRow(final SQLiteDatabase db, final Uri uri, final ContentValues values) {
						PriorityProvider.this.insertRow(db, uri, values);
					}
				};

				syncTask.syncAccounts();
				syncTask.syncMessages();
				syncTask.syncConversations();

				// Logs the auto-priority sender count against the total sender count after
				// priming.
				AppLogger.info("Priority", "PriorityProvider: prime() completed with %d priority senders out of %d", //$NON-NLS-1$ //$NON-NLS-2$
						PriorityQueries.countAutoPriority(database), PriorityQueries.countSenders(database));
			}

			return null;
		}
	}

	/**
	 * The database is recreated and RESET_URI is notified before priming starts, so observers hear
	 * of the reset while the tables are still empty. If processing is disabled, the inherited
	 * prime step does nothing and the database stays empty.
	 */
	private class ResetTask extends PrimeTask {
		@Override
		protected Void doInBackground(final SQLiteDatabase... params) {
			// recreate our database, then prime it again
			AppLogger.info("Priority", "PriorityProvider: recreating DB per user request");
			final SQLiteDatabase db = params[0];
			databaseHelper.reCreateDatabase(db);

			// inform observers that the reset is done
			getContext().getContentResolver().notifyChange(ResetContract.RESET_URI, null);
			return super.doInBackground(db);
		}
	}

	/**
	 * In each code, the thousands digit picks the table: 1 is conversations, 2 email messages, 4
	 * meeting messages and 3 senders. The last digit counts the numeric segments after the type
	 * path: 0 for none, 1 for one id, 2 for account then duid.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Conversations
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-conversation", 1000); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-conversation/#", 1001); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-conversation/#/#", //$NON-NLS-1$
				1002);

		// Email messages
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-message", 2000); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-message/#", 2001); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-message/#/#", 2002); //$NON-NLS-1$

		// Meeting messages
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.meeting-message", 4000); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.meeting-message/#", 4001); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.meeting-message/#/#", //$NON-NLS-1$
				4002);

		// Senders
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-sender", 3000); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-sender/#", 3001); //$NON-NLS-1$
		PriorityProvider.URI_MATCHER.addURI(PriorityContract.AUTHORITY, "vnd.android.cursor.item/vnd.bb.email-sender/#/#", 3002); //$NON-NLS-1$
	}

	/**
	 * Created lazily by initManager on the first query, insert, delete, update or call.
	 */
	private PriorityStateWatcher manager = null;

	/**
	 * Changed only in onStateChanged. It gates every pim* data operation.
	 */
	private boolean processingEnabled = false;
	private PriorityDatabaseHelper databaseHelper = null;
	/**
	 * Set in initializeDatabaseHelpers. It serves as the delete, insert and update handler for the
	 * three message types and as the database's schema extension.
	 */
	private EmailEventHandler dataHelper;
	private PriorityRuleProcessor senderHelper;
	/**
	 * The three handler maps are keyed by the MIME type that getType returns. Each list keeps
	 * registration order, and handlers run in that order.
	 */
	private final HashMap<String, List<DeleteHandler>> deleteHandlers = new HashMap<String, List<DeleteHandler>>();

	private final HashMap<String, List<InsertHandler>> insertHandlers = new HashMap<String, List<InsertHandler>>();
	private final HashMap<String, List<UpdateHandler>> updateHandlers = new HashMap<String, List<UpdateHandler>>();

	/**
	 * Creates the list on first use. A handler already in the list (by equals) is not added again,
	 * so it runs once per operation. The insert and update variants below follow the same rule.
	 */
	private void addDeleteHandler(final String mimeType, final DeleteHandler handler) {
		List<DeleteHandler> handlers = deleteHandlers.get(mimeType);

		if (handlers == null) {
			handlers = new ArrayList<DeleteHandler>(1);
			handlers.add(handler);

			deleteHandlers.put(mimeType, handlers);
		} else if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	private void addInsertHandler(final String mimeType, final InsertHandler handler) {
		List<InsertHandler> handlers = insertHandlers.get(mimeType);

		if (handlers == null) {
			handlers = new ArrayList<InsertHandler>(1);
			handlers.add(handler);

			insertHandlers.put(mimeType, handlers);
		} else if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	private void addUpdateHandler(final String mimeType, final UpdateHandler handler) {
		List<UpdateHandler> handlers = updateHandlers.get(mimeType);

		if (handlers == null) {
			handlers = new ArrayList<UpdateHandler>(1);
			handlers.add(handler);

			updateHandlers.put(mimeType, handlers);
		} else if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	/**
	 * The path segments are the two parts of the MIME type, then the ids. For example,
	 * vnd.android.cursor.item/<type>/7/42 has four segments and gives 7. With three or fewer
	 * segments the result is 0.
	 */
	private long getAccountId(final Uri uri) {
		final List<String> pathList = uri.getPathSegments();
		long id = 0;

		// first two segments should be the MIME type parts
		if (pathList.size() > 3) {
			id = Long.valueOf(pathList.get(2));
		}

		return id;
	}

	private Uri getBaseUri(final Uri uri) {
		final String authority = uri.getAuthority();
		final List<String> pathList = uri.getPathSegments();
		Uri baseUri = null;

		// first two segments should be the MIME type parts
		if (pathList.size() > 2) {
			baseUri = Uri.parse("content://" + authority).buildUpon().appendPath(pathList.get(0)).appendPath(pathList.get(1)).build(); //$NON-NLS-1$
		}
		return baseUri;
	}

	/**
	 * Only the first call does work. It pushes the watcher's current state through onStateChanged
	 * at once, so processingEnabled is correct before the caller tests it.
	 */
	private void initManager(final Context context) {
		if (manager == null) {
			manager = new PriorityStateWatcher(context);
			manager.addListener(this);
			onStateChanged(manager.isEnabled());
		}
	}

	/**
	 * The MIME type picks the table and the column set; an unknown type returns without writing.
	 * The stored row, or defaults from loadOrCreateSender, is written back with the new state
	 * under CONFLICT_REPLACE, so a conflicting row is replaced rather than failing the insert.
	 * Observers of the URI are then notified.
	 */
	private void insertWithPriority(final Uri uri, final long priorityState) {
		final Context context = getContext();
		final SQLiteDatabase database = getWritableDatabase();
		final String mimeType = getType(uri);
		final long accountId = getAccountId(uri);
		final long duid = ContentUris.parseId(uri);
		final ContentValues values = new ContentValues();
		String tableName = null;

		if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
			tableName = "EmailConversation";
			loadOrCreateSender(database, tableName, EmailConversationContract.COLUMNS, accountId, duid, values);
		} else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
			tableName = "EmailMessage";
			loadOrCreateSender(database, tableName, PriorityColumns.COLUMNS, accountId, duid, values);
		} else if ("vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType)) {
			tableName = "MeetingMessage";
			loadOrCreateSender(database, tableName, PriorityColumns.COLUMNS, accountId, duid, values);
		} else if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(mimeType)) {
			tableName = "EmailSender";
			if (loadOrCreateSender(database, tableName, EmailSenderContract.COLUMNS, accountId, duid, values)) {
				// only go get contact info if we didn't find this sender
				PriorityQueries.fillContactInfo(context, new String[] { "address", "friendly_name" }, accountId, duid,
						values);
			}
		} else {
			return;
		}

		// Put last so it overrides both the stored state and the default 0.
		values.put("priority_state", priorityState);
		database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		context.getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Returns true only when no row matched, after filling values with account_id, duid and
	 * priority_state 0. Otherwise it copies each column of the first matching row as a string. It
	 * is used for all four tables.
	 */
	private boolean loadOrCreateSender(final SQLiteDatabase database, final String table, final String[] columns, final long accountId, final long duid,
			final ContentValues values) {
		final String[] parameters = new String[] { Long.toString(accountId), Long.toString(duid) };
		final Cursor cursor = database.query(table, columns, "account_id=? AND duid=?", parameters, null, null, null);
		boolean createdValues = false;

		try {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); ++i) {
					values.put(cursor.getColumnName(i), cursor.getString(i));
				}
			} else {
				values.put("account_id", accountId);
				values.put("duid", duid);
				values.put("priority_state", 0L);
				createdValues = true;
			}
		} finally {
			cursor.close();
		}

		return createdValues;
	}

	/**
	 * The URI is matched through its base form, so only the x000 codes reach a table delete and id
	 * URIs use their type's base code. For conversation and sender URIs the ids are not turned
	 * into a selection, so the caller's selection alone picks the rows, and null deletes every row
	 * of the table.
	 */
	private int deleteRows(final SQLiteDatabase database, final Uri uri, final String selection, String[] selectionArgs) {
		Uri baseUri = getBaseUri(uri);

		if (baseUri == null) {
			baseUri = uri;
		}

		final int match = URI_MATCHER.match(baseUri);
		final String mimeType = getType(baseUri);
		String select = selection;
		final boolean hasHandlers = deleteHandlers.containsKey(mimeType);
		int result = 0;

		// ids in the URI become the selection for messages and meeting messages when none is given
		switch (match) {
			case 1000: {
				result = database.delete("EmailConversation", select, selectionArgs);
				break;
			}
			case 2000: {
				// The != test is by reference: it holds only when getBaseUri built a new Uri, that
				// is, when the URI carried ids. For example, .../email-message/7/42 becomes
				// duid=42 AND account_id=7; .../email-message/42 has three segments, so it becomes
				// duid=42 AND account_id=0.
				if (((selection == null) || selection.isEmpty()) && (baseUri != uri)) {
					selectionArgs = new String[] { Long.toString(ContentUris.parseId(uri)), Long.toString(getAccountId(uri)) };
					select = "duid =? AND account_id =?"; //$NON-NLS-1$
				}

				result = database.delete("EmailMessage", select, selectionArgs);
				break;
			}
			case 4000: {
				if (((selection == null) || selection.isEmpty()) && (baseUri != uri)) {
					selectionArgs = new String[] { Long.toString(ContentUris.parseId(uri)), Long.toString(getAccountId(uri)) };
					select = "duid =? AND account_id =?"; //$NON-NLS-1$
				}

				result = database.delete("MeetingMessage", select, selectionArgs);
				break;
			}
			case 3000: {
				result = database.delete("EmailSender", select, selectionArgs);
				break;
			}
			default: {
				result = hasHandlers ? 1 : 0;
				break;
			}
		}

		// Handlers receive the original URI with the possibly rewritten selection and arguments. A
		// handler's exception is logged and swallowed, so the remaining handlers still run and the
		// result is unchanged.
		if (hasHandlers) {
			for (final DeleteHandler handler : deleteHandlers.get(mimeType)) {
				try {
					handler.delete(database, mimeType, uri, select, selectionArgs);
				} catch (final Exception exc) {
					AppLogger.error("Priority", exc, "Exception in supplementary delete: %s", mimeType); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		return result;
	}

	/**
	 * Returns the given URI for any matched URI and null otherwise; no row URI is built. The
	 * two-id codes write only when priority_state is present. Code 3000 inserts the raw values
	 * with CONFLICT_IGNORE, so an existing conflicting sender is kept. The other matched codes
	 * write nothing but still run the handlers for their type.
	 */
	private Uri insertRow(final SQLiteDatabase database, final Uri uri, final ContentValues values) {
		final int match = URI_MATCHER.match(uri);
		Uri result = null;

		if (match != UriMatcher.NO_MATCH) {
			result = uri;

			switch (match) {
				case 2002:
				case 4002:
				case 1002: {
					if (values.containsKey("priority_state")) {
						final long state = values.getAsLong("priority_state");

						insertWithPriority(uri, state);
					}
					break;
				}
				case 3000: {
					database.insertWithOnConflict("EmailSender", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					break;
				}
				case 3002: {
					if (values.containsKey("priority_state")) {
						final long state = values.getAsLong("priority_state");
						insertWithPriority(uri, state);
					}
					break;
				}
			}
		}

		final String mimeType = getType(uri);

		if (insertHandlers.containsKey(mimeType)) {
			for (final InsertHandler handler : insertHandlers.get(mimeType)) {
				try {
					handler.insert(database, mimeType, uri, values);
				} catch (final Exception exc) {
					AppLogger.error("Priority", exc, "Exception in supplementary insert: %s", mimeType); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		return result;
	}

	/**
	 * Only solves for one tuple of ids on the id URIs.
	 */
	private Cursor queryRows(final SQLiteDatabase database, final Uri uri, final String[] projection, final String selection,
			String[] selectionArgs, final String sortOrder) {
		// For x000 and x001 the caller's projection, selection and sort order pass through
		// unchanged, and the id in an x001 URI is not used. For x002 the caller's selection and
		// sort order are replaced by the URI's ids; for example, .../email-sender/7/42 gives
		// account_id=7 AND duid=42. An unmatched URI returns a null cursor.
		final int match = URI_MATCHER.match(uri);
		Cursor cursor = null;

		switch (match) {
			case 1000:
			case 1001: {
				cursor = database.query("EmailConversation", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			case 2000:
			case 2001: {
				cursor = database.query("EmailMessage", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			case 4000:
			case 4001: {
				cursor = database.query("MeetingMessage", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			case 3000:
			case 3001: {
				cursor = database.query("EmailSender", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			// this way of doing things assumes that only one [ Account, Id ] tuple will be resolved.
			case 1002: {
				selectionArgs = new String[] { Long.toString(getAccountId(uri)), Long.toString(ContentUris.parseId(uri)) };
				cursor = database.query("EmailConversation", projection, "account_id=? AND duid=?", selectionArgs, null, //$NON-NLS-1$
						null, null);
				break;
			}
			case 2002: {
				selectionArgs = new String[] { Long.toString(getAccountId(uri)), Long.toString(ContentUris.parseId(uri)) };
				cursor = database.query("EmailMessage", projection, "account_id=? AND duid=?", selectionArgs, null, null, //$NON-NLS-1$
						null);
				break;
			}
			case 4002: {
				selectionArgs = new String[] { Long.toString(getAccountId(uri)), Long.toString(ContentUris.parseId(uri)) };
				cursor = database.query("MeetingMessage", projection, "account_id=? AND duid=?", selectionArgs, //$NON-NLS-1$
						null, null, null);
				break;
			}
			case 3002: {
				selectionArgs = new String[] { Long.toString(getAccountId(uri)), Long.toString(ContentUris.parseId(uri)) };
				cursor = database.query("EmailSender", projection, "account_id=? AND duid=?", selectionArgs, null, null, null); //$NON-NLS-1$
				break;
			}
		}

		return cursor;
	}

	/**
	 * Only code 3000 returns a real row count. The two-id codes return 0 even when
	 * insertWithPriority writes. Other codes return 1 when handlers exist for the type; for
	 * example, an update on the email-message base URI writes no table row and still returns 1.
	 */
	private int updateRows(final SQLiteDatabase database, final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
		final int match = URI_MATCHER.match(uri);
		int result = 0;

		final String mimeType = getType(uri);
		final boolean hasHandlers = updateHandlers.containsKey(mimeType);

		switch (match) {
			case 2002:
			case 4002:
			case 1002: {
				if (values.containsKey("priority_state")) {
					final long state = values.getAsLong("priority_state");

					insertWithPriority(uri, state);
				}
				break;
			}
			case 3000: {
				// CONFLICT_IGNORE skips a row whose update would break a constraint instead of
				// aborting.
				result = database.updateWithOnConflict("EmailSender", values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
				break;
			}
			case 3002: {
				if (values.containsKey("priority_state")) {
					final long state = values.getAsLong("priority_state");

					insertWithPriority(uri, state);
				}
				break;
			}
			default: {
				result = hasHandlers ? 1 : 0;
				break;
			}
		}

		if (hasHandlers) {
			for (final UpdateHandler handler : updateHandlers.get(mimeType)) {
				try {
					handler.update(database, mimeType, uri, values, where, selectionArgs);
				} catch (final Exception exc) {
					AppLogger.error("Priority", exc, "Exception in supplementary insert: %s", mimeType); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		return result;
	}

	/**
	 * Acts only on an actual change, whether it comes from the watcher or from initManager.
	 * Enabling primes the database in the background only when the sender table is empty.
	 * Disabling just records the flag.
	 */
	@Override
	public void onStateChanged(final boolean isEnabled) {
		if (processingEnabled != isEnabled) {
			processingEnabled = isEnabled;

			if (processingEnabled) {
				// if we don't have a database helper then we've been called before onCreate -- protect
				// ourselves from this sort of arbitrary behavior
				if (databaseHelper != null) {
					final SQLiteDatabase database = getWritableDatabase();

					if (dataHelper.isSenderTableEmpty(database)) {
						new PrimeTask().execute(database);
					}
				}
			}

			AppLogger.info("Priority", "Priority processing %s", processingEnabled ? "enabled" : "disabled"); //$NON-NLS-1$
		}
	}

	@Override
	protected void closeAllDatabases() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}

	/**
	 * Always the single priority helper; forMedia does not change the result.
	 */
	@Override
	protected SQLiteOpenHelper[] getDatabaseHelpers(final boolean forMedia) {
		return new SQLiteOpenHelper[] { databaseHelper };
	}

	/**
	 * Null until initializeDatabaseHelpers has created the helper; getWritableDatabase follows the
	 * same rule.
	 */
	@Override
	protected SQLiteDatabase getReadableDatabase() {
		return databaseHelper != null ? databaseHelper.getReadableDatabase() : null;
	}

	/**
	 * All three codes of a family map to the same item MIME type, including the base URIs. An
	 * unmatched URI gives null, which no handler list is keyed by.
	 */
	@Override
	public String getType(final Uri uri) {
		final int match = URI_MATCHER.match(uri);

		switch (match) {
			case 1000:
			case 1001:
			case 1002: {
				return "vnd.android.cursor.item/vnd.bb.email-conversation";
			}
			case 2000:
			case 2001:
			case 2002: {
				return "vnd.android.cursor.item/vnd.bb.email-message";
			}
			case 4000:
			case 4001:
			case 4002: {
				return "vnd.android.cursor.item/vnd.bb.meeting-message";
			}
			case 3000:
			case 3001:
			case 3002: {
				return "vnd.android.cursor.item/vnd.bb.email-sender";
			}

			default: {
				return null;
			}
		}
	}

	@Override
	protected SQLiteDatabase getWritableDatabase() {
		return databaseHelper != null ? databaseHelper.getWritableDatabase() : null;
	}

	/**
	 * For email and meeting message inserts, dataHelper is registered first, so it runs before
	 * senderHelper. The anonymous helper reads dataHelper when it asks for schema extensions, so
	 * dataHelper is assigned before the helper is built.
	 */
	@Override
	protected void initializeDatabaseHelpers() {
		AppLogger.debug("Priority", "PriorityProvider.initializeDatabaseHelpers()"); //$NON-NLS-1$ //$NON-NLS-2$

		final Context context = getContext();

		dataHelper = new EmailEventHandler(context);
		addDeleteHandler("vnd.android.cursor.item/vnd.bb.email-conversation", dataHelper);
		addDeleteHandler("vnd.android.cursor.item/vnd.bb.email-message", dataHelper);
		addDeleteHandler("vnd.android.cursor.item/vnd.bb.meeting-message", dataHelper);

		addInsertHandler("vnd.android.cursor.item/vnd.bb.email-conversation", dataHelper);
		addInsertHandler("vnd.android.cursor.item/vnd.bb.email-message", dataHelper);
		addInsertHandler("vnd.android.cursor.item/vnd.bb.meeting-message", dataHelper);

		addUpdateHandler("vnd.android.cursor.item/vnd.bb.email-conversation", dataHelper);
		addUpdateHandler("vnd.android.cursor.item/vnd.bb.email-message", dataHelper);
		addUpdateHandler("vnd.android.cursor.item/vnd.bb.meeting-message", dataHelper);

		senderHelper = new PriorityRuleProcessor(context);
		addInsertHandler("vnd.android.cursor.item/vnd.bb.email-message", senderHelper);
		addInsertHandler("vnd.android.cursor.item/vnd.bb.meeting-message", senderHelper);

		databaseHelper = new PriorityDatabaseHelper(context) {
			@Override
			SchemaExtension[] getSchemaExtensions() {
				return new SchemaExtension[] { dataHelper };
			}

			@Override
			public void onCreate(final SQLiteDatabase db) {
				super.onCreate(db);
			}
		};
	}

	/**
	 * reset always schedules ResetTask. prime schedules PrimeTask only when the sender table is
	 * empty. Other method names are ignored, and the result is always null. processingEnabled is
	 * not checked here; the task checks it when it runs.
	 */
	@Override
	protected Bundle pimCall(final String method, final String arg, final Bundle extras) {
		initManager(getContext());

		switch (method) {
			case "reset": {
				final SQLiteDatabase database = getWritableDatabase();

				new ResetTask().execute(database);
				break;
			}
			case "prime": {
				final SQLiteDatabase database = getWritableDatabase();

				if (dataHelper.isSenderTableEmpty(database)) {
					new PrimeTask().execute(database);
				}
				break;
			}
		}
		return null;
	}

	/**
	 * pimDelete, pimInsert and pimUpdate are synchronized on the provider, so these three entry
	 * points run one at a time.
	 */
	@Override
	protected synchronized int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
		initManager(getContext());

		if (processingEnabled) {
			return deleteRows(getWritableDatabase(), uri, selection, selectionArgs);
		} else {
			throw new OperationCanceledException("PriorityProvider.pimDelete: priority processing disabled"); //$NON-NLS-1$
		}
	}

	@Override
	protected synchronized Uri pimInsert(final Uri uri, final ContentValues values) {
		initManager(getContext());

		if (processingEnabled) {
			return insertRow(getWritableDatabase(), uri, values);
		} else {
			throw new OperationCanceledException("PriorityProvider.pimInsert: priority processing disabled"); //$NON-NLS-1$
		}
	}

	/**
	 * Only registers the menu provider's MIME types; the database helper is created in
	 * initializeDatabaseHelpers.
	 */
	@Override
	protected boolean pimOnCreate() {
		PriorityMenuProvider.registerMenuTypes(getContext());

		return true;
	}

	/**
	 * The listener is removed but manager is kept, so a later initManager call does not register
	 * again.
	 */
	@Override
	protected void pimShutdown() {
		if (manager != null) {
			manager.removeListener(this);
		}
	}

	@Override
	protected Cursor pimQuery(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		initManager(getContext());

		if (processingEnabled) {
			return queryRows(getReadableDatabase(), uri, projection, selection, selectionArgs, sortOrder);
		} else {
			throw new OperationCanceledException("PriorityProvider.pimQuery: priority processing disabled"); //$NON-NLS-1$
		}
	}

	/**
	 * Unlike the other data operations, a disabled engine makes updates return 1 instead of
	 * throwing.
	 */
	@Override
	protected synchronized int pimUpdate(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		initManager(getContext());

		if (processingEnabled) {
			return updateRows(getWritableDatabase(), uri, values, selection, selectionArgs);
		} else {
			return 1;
		}
	}
}
