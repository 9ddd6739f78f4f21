package com.garrobex.security.secureemail.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.common.Logger2;

import app.calllog.AttachmentUtilities;
import app.torriza.BaseSecureDecoder;
import app.renlefen.SecureEmailHelper;
import com.garrobex.message.provider.processor.AttachmentProcessor;
import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.provider.certificate.CertificateHarvester;
import com.garrobex.security.secureemail.provider.certificate.CertificateStatusChecker;
import com.garrobex.security.secureemail.provider.certificate.CertificateStatusResult;
import com.garrobex.security.secureemail.provider.certificate.SenderCertHandler;
import provider.AccountContract;
import contract.AttachmentColumns;
import contract.CertificateColumns;
import contract.DecodedInfoColumns;
import contract.DraftMessageColumns;
import contract.EncodedInfoColumns;
import contract.MessageBodyColumns;
import contract.MessageTypeTable;
import store.BodyFileStore;
import renlefen.DecodedInfo;
import renlefen.SecureEmailResultCode;
import smime.SmimeAttachmentQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SecureMessageProvider extends PimContentProvider {
	private static final String LOG_TAG = "SecureEmail";
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final HashAlgorithm defaultHashAlgorithm = HashAlgorithm.SHA256;

	// Sets of content provider tables, their names, and Uris.
	private static final ArrayList<TableInfo> tableInfos;
	static {
		// Each position must equal the table's uri code shifted right by 12, because
		// createTableProcessor indexes this list that way. Reordering routes uris to the wrong
		// table without any error.
		tableInfos = new ArrayList<TableInfo>();

		tableInfos.add(0, new TableInfo("DecodedInfo", DecodedInfoColumns.CONTENT_URI, DecodedInfoColumns.NOTIFY_URI));
		tableInfos.add(1, new TableInfo("SecureMessageBody", MessageBodyColumns.CONTENT_URI, MessageBodyColumns.NOTIFY_URI));
		tableInfos.add(2, new TableInfo("SecureEmailSettings", AccountContract.CONTENT_URI, AccountContract.NOTIFY_URI));
		tableInfos.add(3, new TableInfo("SecureMessageEncodedInfo", EncodedInfoColumns.CONTENT_URI, EncodedInfoColumns.NOTIFY_URI));
		tableInfos.add(4, new TableInfo("SecureEmailCertificates", CertificateColumns.CONTENT_URI, CertificateColumns.NOTIFY_URI));
		tableInfos.add(5, new TableInfo("SecureMessageAttachment", AttachmentColumns.CONTENT_URI, AttachmentColumns.NOTIFY_URI));
		tableInfos.add(6, new TableInfo("SecureEmailReceivedMessages", MessageTypeTable.CONTENT_URI, MessageTypeTable.NOTIFY_URI));
		tableInfos.add(7, new TableInfo("SecureEmailDraftMessages", DraftMessageColumns.CONTENT_URI, DraftMessageColumns.NOTIFY_URI));
	}

	// Predefined Uris
	private static final Uri[] contentUris = {DecodedInfoColumns.CONTENT_URI, AttachmentColumns.CONTENT_URI, MessageBodyColumns.CONTENT_URI, EncodedInfoColumns.CONTENT_URI, MessageTypeTable.CONTENT_URI, DraftMessageColumns.CONTENT_URI};

	/**
	 * One worker thread, so decode follow-ups and certificate checks run one at a time, in submit
	 * order. shutdownNow in pimShutdown interrupts the running task and discards queued ones.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);
	private volatile SecureEmailDatabaseHelper dbHelper;
	private volatile boolean maintenanceDone;
	private final DecodeTracker decodeTracker = new DecodeTracker();

	private enum DeleteMode {
		HARD,
		SOFT,
		CACHE
	}

	/**
	 * Remembers when a decode was last requested for each message id. It has no lock of its own;
	 * it is touched only from the synchronized provider methods decodeMessage and
	 * removeFromDecodeQueue.
	 */
	private static class DecodeTracker {
		private final HashMap<String, Long> entries = new HashMap<String, Long>();

		public boolean tryAdd(final String id) {
			final long now = SystemClock.elapsedRealtime();
			final Long last = entries.get(id);
			if (last != null) {
				// entries expire after two minutes
				if (now - last <= 120000L) {
					Logger2.debug(LOG_TAG, "DecoderSet entry already exists for id %s", id);
					return false;
				} else {
					Logger2.error(LOG_TAG, "DecoderSet entry timed out for id %s", id);
					entries.remove(id);
				}
			}
			entries.put(id, now);
			Logger2.debug(LOG_TAG, "DecoderSet entry added for id %s", id);
			return true;
		}

		public void remove(final String id) {
			Logger2.debug(LOG_TAG, "DecoderSet entry removed for id %s", id);
			entries.remove(id);
		}
	}

	/**
	 * Log info and run maintenance.
	 */
	private void runMaintenance() {
		Logger2.info(LOG_TAG, "SMCP maintenance");
		clearDecodedMessages();
		this.maintenanceDone = true;
	}

	/**
	 * Remove messages and settings for the specified account id.
	 * @param sAccountId account identifier as a String
	 * @return result of the removal, or null if the id is invalid
	 */
	private Bundle removeAccountData(final String sAccountId) {
		final Long accountId = this.parseAccountId(sAccountId);
		// -1 is parseAccountId's marker for a null or non-numeric id, so an account id of -1 can't
		// be removed through here.
		return accountId == -1 ? null : this.onRemoveAllAccountData(accountId);
	}

	/**
	 * Safely removes the specified message id from the decoding queue if it exists
	 * @param messageId is the message ID string
	 */
	private synchronized void removeFromDecodeQueue(final String messageId) {
		decodeTracker.remove(messageId);
	}

	/**
	 * Creates and background executes a task to update the status and decode information for an S/MIME certificate.
	 * @param uri the decoded info row to update
	 * @param rawCertificate the DER encoded certificate to get the status for
	 * @param sUserEmail the email address of the user
	 * @param beforeStatus the certificate status result code prior to updating the certificate information
	 * @param beforeFlags the CA chain result code prior to updating the certificate information
	 * @param beforeSmimeFlags the S/MIME extension result code prior to updating the certificate information
	 */
	private synchronized void updateCertificateStatus(final Uri uri, final byte[] rawCertificate, final String sUserEmail, final int beforeStatus, final int beforeFlags, final int beforeSmimeFlags) {
		final Context context = this.getContext();
		// With a missing input nothing is queued and the stored status stays.
		if (sUserEmail == null || sUserEmail.length() == 0 || rawCertificate == null || rawCertificate.length == 0 || uri == null || context == null) {
			return;
		}
		this.executor.submit(new Runnable() {
			@Override
			public void run() {
				final CertificateStatusResult res = CertificateStatusChecker.create(context, rawCertificate, sUserEmail);
				if (res == null) {
					return;
				}
				final int status = res.getCertificateStatus().getCode();
				final int chain = res.getTrustFlags();
				final int smime= res.getSmimeFlags();
				// Writing only when a value changed ends a cycle. The update raises a change
				// notification, and a client that requeries comes back through redecodeFromCursor
				// to this method. With unchanged values no further write follows.
				if (beforeStatus != status || beforeFlags != chain || beforeSmimeFlags != smime) {
					final ContentValues values = new ContentValues();
					values.put("certificate_status", status);
					values.put("chain_status", chain);
					values.put("certificate_details_status", smime);
					// These values hold no message_id, so this update leaves the decode tracker
					// entry in place (see DecodedInfoProcessor.notifyUpdated).
					context.getContentResolver().update(uri, values, null, null);
				}
			}
		});
	}

	/**
	 * Add URI matcher cases for one table: the table itself with <em>code</em>
	 * and single rows of the table with <em>code + 1</em>.
	 */
	private void addUriMatchers(final String table, final int code) {
		uriMatcher.addURI("com.garrobex.securemessage.provider", table,        code);
		// "#" matches only a numeric segment, so ".../decodedinfo/abc" finds no match and the
		// operations return null or 0.
		uriMatcher.addURI("com.garrobex.securemessage.provider", table + "/#", code + 1);
	}

	/**
	 * Whether the selection filters by message id with at least one argument.
	 */
	private static boolean hasMessageIdFilter(final String selection, final String[] selectionArgs) {
		// Only the selection's prefix is checked, so "message_id=?" and "message_id IN (?,?)" both
		// qualify. Callers then take selectionArgs[0] as the message id.
		return selectionArgs != null && selectionArgs.length > 0 && selection.startsWith("message_id");
	}

	/**
	 * Create the table processor matching the uri.
	 * The upper bits of the match code select the table, see {@link #registerUris()}.
	 * @return null if the uri doesn't match any table
	 */
	private TableProcessor createTableProcessor(final int operation, final Uri uri, final String selection, final String[] selectionArgs) {
		final int match = uriMatcher.match(uri);
		Logger2.info(LOG_TAG, "createTableProcessor: %s (%d) %s", uri.toString(), match, selection);
		if (match == -1) {
			return null;
		}
		// Match codes are a table's base code from registerUris, always a multiple of 4096, plus 1
		// for a row uri. Shifting right by 12 gives the tableInfos index, and masking with 0xF000
		// drops the row bit to pick the processor. Example: "messagebody/5" matches 4097; 4097 >>
		// 12 is 1, the SecureMessageBody entry, and 4097 & 0xF000 is 4096, a MessageProcessor. A
		// table's code, its tableInfos position and its case below must change together.
		final TableInfo info = tableInfos.get(match >> 12);
		TableProcessor proc = null;
		switch (match & 0xF000) {
		case 0:
			proc = new DecodedInfoProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 4096:
			proc = new MessageProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 8192:
			proc = new SettingsProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 12288:
			proc = new MimeDeleteProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 16384:
			proc = new ReplaceInsertProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 20480:
			proc = new AttachmentDeleteProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 24576:
			proc = new InterceptorNotifyProcessor(info, uri, match, selection, selectionArgs);
			break;
		case 28672:
			proc = new TableProcessor(info, uri, match, selection, selectionArgs);
			break;
		default:
			break;
		}
		return proc;
	}

	/**
	 * Queue a decoding of the message unless one was requested recently,
	 * then refresh the certificate status of the decoded result.
	 * @param messageId is the message ID string
	 */
	private synchronized void decodeMessage(final String messageId) {
		// A second request for the same id within two minutes is dropped. The entry is cleared
		// early when a decoded info row carrying this message_id is inserted or updated.
		if (decodeTracker.tryAdd(messageId)) {
			final BaseSecureDecoder decoder = BaseSecureDecoder.create(Long.parseLong(messageId), this.getContext());
			if (decoder != null) {
				this.executor.submit(new Runnable() {
					@Override
					public void run() {
						final Uri uri = decoder.getDecodedInfoUri();
						if (uri == null) {
							Logger2.error(LOG_TAG, "failed to get uri from decoder");
						} else {
							final DecodedInfo decodedInfo = decoder.getDecodedInfo();
							SecureMessageProvider.this.updateCertificateStatus(uri, decodedInfo.getLeafCertificate(), decodedInfo.signedBy, decodedInfo.certificateStatus, decodedInfo.chainStatus, decodedInfo.certificateDetailsStatus);
						}
					}
				});
			} else {
				// Without a decoder nothing will insert a decoded row to clear the entry. Dropping
				// it here lets the next query try again instead of waiting out the two minutes.
				decodeTracker.remove(messageId);
			}
		}
	}

	/**
	 * Clear decoded data of all accounts.
	 */
	private void clearDecodedMessages() {
		this.clearDecodedMessagesForAccount(null);
	}

	/**
	 * Clear decoded info, message bodies and attachments.
	 * @param accountId account to clear, or null for all accounts
	 */
	private void clearDecodedMessagesForAccount(final String accountId) {
		Logger2.info(LOG_TAG, "clr decoded");
		// A null accountId leaves the selection null, which deletes every row of the three tables.
		String selection = null;
		final String[] selectionArgs;
		if (accountId != null) {
			selectionArgs = new String[] { accountId };
			selection = "account_id=?";
		} else {
			selectionArgs = null;
		}
		final SQLiteDatabase db = this.getWritableDatabase();
		try {
			// One transaction, so the three deletions commit or roll back together.
			db.beginTransaction();
			this.delete(DecodedInfoColumns.CONTENT_URI, selection, selectionArgs);
			this.delete(MessageBodyColumns.CONTENT_URI, selection, selectionArgs);
			this.delete(AttachmentColumns.CONTENT_URI, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Delete messages with the provided message Id filter
	 * @param messageId
	 */
	private void deleteByMessageId(final String messageId) {
		final String selection = "message_id=?";
		final String[] selectionArgs = new String[] { messageId };
		for (final Uri uri : contentUris) {
			this.delete(uri, selection, selectionArgs);
		}
	}
	private void fetchCertificates(final String sAccountId, final Bundle extras) {
		final Long accountId = this.parseAccountId(sAccountId);
		if (accountId != -1) {
			// Going through Long normalizes the id; for example "007" becomes "7".
			this.startCertificateTask(accountId.toString(), extras.getStringArrayList("emails"));
		}
	}

	/**
	 * Start a task to fetch certificates for the specified email
	 * addresses.
	 * @param sAccountId account identifier as a String
	 * @param aEmailList list of emails to fetch certs for
	 */
	private void startCertificateTask(final String sAccountId, final ArrayList<String> aEmailList) {
		if (aEmailList != null && !aEmailList.isEmpty()) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute( new CertificateHarvester(this.getContext(), sAccountId, aEmailList) );
		}
	}

	/**
	 * Parse account-Id from string value
	 * @param sAccountId account identifier.
	 * @return <em>-1</em> if invalid id else the parsed id.
	 */
	private Long parseAccountId(final String sAccountId) {
		// Null, non-numeric or out-of-range input such as "99999999999999999999" all give -1.
		Long accountId = -1L;
		try {
			if (sAccountId != null) {
				accountId = Long.valueOf(sAccountId);
			}
		} catch (final NumberFormatException nfe) {
			// do nothing
		}
		return accountId;
	}

	/**
	 * Utility method to return the current time from {@link System#currentTimeMillis()} in seconds.
	 *
	 * @return The number of seconds since the epoch
	 */
	private static long currentTimeSeconds() {
		// Integer division truncates: 12345999 ms gives 12345.
		return System.currentTimeMillis() / 1000;
	}

	/***
	 * Initialize UriMatcher with uri pattern/code values.
	 */
	private void registerUris() {
		// The matcher is static and shared by every provider instance, so registration locks it.
		synchronized(uriMatcher) {
			this.addUriMatchers("decodedinfo",       0);
			this.addUriMatchers("messagebody",       4096);
			this.addUriMatchers("settings",          8192);
			this.addUriMatchers("encodeinfo",        12288);
			this.addUriMatchers("certificates",      16384);
			this.addUriMatchers("messageattachment", 20480);
			this.addUriMatchers("receivedmessages",  24576);
			this.addUriMatchers("draftmessages",     28672);
		}
	}

	/**
	 * Protected member methods.
	 */

	@Override
	protected void closeAllDatabases() {
		// dbHelper is null until initializeDatabaseHelpers has run.
		if (this.dbHelper != null) {
			this.dbHelper.close();
		}
	}

	@Override
	protected SQLiteDatabase getReadableDatabase() {
		return this.dbHelper.getReadableDatabase();
	}

	@Override
	protected SQLiteDatabase getWritableDatabase() {
		return this.dbHelper.getWritableDatabase();
	}

	@Override
	protected boolean handleStartDbMaintenance(final SQLiteOpenHelper[] dbHelpers) {
		this.runMaintenance(); // run our maintenance methods
		return super.handleStartDbMaintenance(dbHelpers);
	}

	@Override
	protected SQLiteOpenHelper[] getDatabaseHelpers(final boolean backupDb) {
		return new SQLiteOpenHelper[0];
	}

	@Override
	protected void initializeDatabaseHelpers() {
		this.dbHelper = new SecureEmailDatabaseHelper(this.getContext(), "SecureMessageProvider.db");
	}

	@Override
	protected Bundle onRemoveAllAccountData(final long accountId) {
		// The transaction covers only the mime_uri read. Files are deleted while rows are read and
		// are not restored if a later step fails. An exception is logged and stops the loop;
		// decoded data is cleared afterwards regardless.
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] encodedMimeUri = new String[] { "mime_uri" };
		final String sAccountId = String.valueOf(accountId);
		final String selection = "account_id=? AND mime_uri IS NOT NULL";
		final String[] selectionArgs = new String[] { sAccountId };
		try {
			db.beginTransaction();
			final Cursor cursor = db.query("SecureMessageEncodedInfo", encodedMimeUri, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						final String mimeUri = cursor.getString(0);
						if (mimeUri != null) {
							BodyFileStore.deleteByUri(mimeUri);
						}
					}
					db.setTransactionSuccessful();
				} catch (final Throwable ex) {
					Logger2.error(LOG_TAG, "onRemoveAllAccountData exception");
				} finally {
					cursor.close();
				}
			}
		} finally {
			db.endTransaction();
		}
		this.clearDecodedMessagesForAccount(sAccountId);
		return super.onRemoveAllAccountData(accountId);
	}

	@Override
	protected Bundle pimCall(final String method, final String sAccountId, final Bundle extras) {
		Logger2.info(LOG_TAG, "pimCall: %s %s", method, sAccountId);
		// Unknown methods do nothing and return null. Only account deletion returns a result.
		switch (method) {
		case "smcp_account_deleted":
			return this.removeAccountData(sAccountId);
		case "smcp_message_deleted":
			// For this method the second argument carries a message id, not an account id. The
			// message's rows are removed from every table in contentUris; settings and
			// certificates are kept.
			this.deleteByMessageId(sAccountId);
			break;
		case "fetch_certs":
			this.fetchCertificates(sAccountId, extras);
			break;
		}
		return null;

	}

	@Override
	protected int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
		final TableProcessor proc = this.createTableProcessor(4, uri, selection, selectionArgs);
		if (proc == null) {
			return 0;
		}
		int rowsAffected = 0;
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			Logger2.info(LOG_TAG, "pimDelete: delete sel %s from table %s", selection, proc.getTableName());
			rowsAffected = proc.deleteRows(db);
			// This notification goes out before the commit. deleteRows has already sent its own
			// notifier change.
			if (rowsAffected > 0) {
				this.getContext().getContentResolver().notifyChange(proc.getNotifyUri(), null);
			}
			db.setTransactionSuccessful();
		} catch (final SQLException ex) {
			Logger2.info(LOG_TAG, "Sql SQLException insert: " + ex.toString());
		} finally {
			db.endTransaction();
		}
		return rowsAffected;
	}

	@Override
	protected Uri pimInsert(final Uri uri, final ContentValues cv) {
		final TableProcessor proc = this.createTableProcessor(1, uri, null, null);
		if (proc == null) {
			return null;
		}
		Logger2.info(LOG_TAG, "pimInsert: uri: %s", uri.toString());
		long rowId = -1L;
		Uri insertUri = null;
		ContentValues cvProc = null;
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			cvProc = proc.preProcessInsert(db, cv);
			rowId = proc.insertRow(db, cv);
			// The transaction commits only when insert returned a row id. -1 rolls it back.
			if (rowId > -1) {
				insertUri = ContentUris.withAppendedId(proc.getContentUri(), rowId);
				db.setTransactionSuccessful();
			}
		} catch (final SQLException ex) {
			Logger2.info(LOG_TAG, "Sql SQLException insert: " + ex.toString());
		} finally {
			db.endTransaction();
		}
		if (insertUri != null) {
			if (cvProc == null) {
				cvProc = new ContentValues();
			}
			cvProc.putAll(cv);
		}
		// Runs after the transaction has ended, with a null uri when nothing was inserted; the
		// base hook then returns early.
		proc.notifyInserted(db, insertUri, cv); // Will be null on failure
		return insertUri;
	}

	@Override
	protected boolean pimOnCreate() {
		this.registerUris();
		return true;
	}

	@Override
	protected Cursor pimQuery(final Uri uri, final String[] _projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// run maintenance once per provider instance
		if (!this.maintenanceDone) {
			this.runMaintenance();
		}
		// A null projection yields null, not all columns.
		if (_projection == null) {
			return null;
		}
		// These uris are answered before the matcher is consulted, so they need no matcher entry.
		if (SenderCertHandler.isSenderCertUri(uri)) {
			final SenderCertHandler senderCertHandler = new SenderCertHandler(this.getContext());
			return senderCertHandler.querySenderCert(_projection, selection, selectionArgs);
		}
		if (SmimeAttachmentQuery.isAttachmentUri(uri)) {
			final SmimeAttachmentQuery smimeAttachQuery = new SmimeAttachmentQuery(this.getContext());
			return smimeAttachQuery.query(_projection, selection, selectionArgs);
		}
		final TableProcessor proc = this.createTableProcessor(3, uri, selection, selectionArgs);
		if (proc == null) {
			return null;
		}
		Logger2.info(LOG_TAG, "pimQuery: uri: %s", uri.toString());
		// Writable because answering a query can write: MessageProcessor touches timestamps.
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		// For example ".../decodedinfo?limit=1" caps the result at one row; without the parameter
		// there is no limit.
		final String limit = uri.getQueryParameter("limit");
		proc.setProjection(db, _projection);
		cursor = proc.getCachedCursor();
		if (cursor == null) {
			try {
				final String tableName = proc.getTableName();
				final String[] projection = proc.getProjection();
				cursor = db.query(tableName, projection, proc.getSelection(), proc.getSelectionArgs(), null, null, sortOrder, limit);
				// Query again?
				if (proc.shouldRequery(cursor)) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.query(tableName, projection, proc.getSelection(), proc.getSelectionArgs(), null, null, sortOrder, limit);
				}
				// The processor may replace the cursor; SettingsProcessor closes the database
				// cursor and returns an in-memory copy.
				cursor = proc.processQueryResult(cursor);
			} catch (final SQLException e) {
				Logger2.error(LOG_TAG, "pimQuery exception");
			}
		}
		if (cursor != null) {
			// Observers registered on the table's notify uri, not the queried uri, get the change
			// signals.
			final Uri notifyUri = proc.getNotifyUri();
			cursor.setNotificationUri(this.getContext().getContentResolver(), notifyUri);
		}
		return cursor;
	}

	@Override
	protected void pimShutdown() {
		this.closeAllDatabases();
		this.executor.shutdownNow();
	}

	@Override
	protected int pimUpdate(final Uri uri, final ContentValues cv, final String selection, final String[] selectionArgs) {
		final TableProcessor proc = this.createTableProcessor(2, uri, selection, selectionArgs);
		if (proc == null) {
			return 0;
		}
		// Updates run without an enclosing transaction, unlike insert and delete.
		return proc.updateRows(this.getWritableDatabase(), cv);
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	/**
	 * Table processor class.
	 * Instances of this class handle table operations for a (possibly) trivial amount of work.
	 * Derived instances are used to provide hooks and handle other tasks.
	 * Override any of the hooks to deal with transform, import/export, etc.
	 *
	 * Table code values are used to derive an index to query table information:
	 *     table index = (table code >> 12).
	 */
	private class TableProcessor {
		final int matchCode;
		final TableInfo info;
		final Uri baseUri;
		String selection;
		final String[] selectionArgs;
		String[] projection;

		/**
		 * Construct object with code, uri, and operation arguments
		 */
		TableProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			this.info = info;
			this.baseUri = uri;
			this.matchCode = code;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
		}

		/**
		 * Wrapper for deleting that includes table processing code.
		 * @param db
		 * @return number of rows deleted
		 */
		protected int deleteRows(final SQLiteDatabase db) {
			int rowsUpdated = 0;
			// SOFT leaves the rows and reports 0, so no delete notification follows. CACHE
			// delegates to deleteFromCache.
			switch(this.preProcessDelete(db)) {
			case CACHE:
				rowsUpdated = this.deleteFromCache();
				break;
			case SOFT:
				//No-op.
				break;
			case HARD:
			default:
				try {
					final String tableName = this.getTableName();
					rowsUpdated = db.delete(tableName, this.getSelection(), this.getSelectionArgs());
					Logger2.info(LOG_TAG, "pimDelete: updated %d rows in table %s", rowsUpdated, tableName);
				} catch (final SQLException e) {
					Logger2.logException(LOG_TAG, e, "%s: SQLException - ", Log.INFO);
				}
				break;
			}
			// Runs only when rows were removed, still inside pimDelete's transaction.
			if (rowsUpdated > 0) {
				this.notifyDeleted(db);
			}
			return rowsUpdated;
		}
		/*
		 * Getters and Setters
		 */
		public String[] getProjection() {
			return this.projection;
		}

		public long getRowId() {
			long rowId = -1L;
			if (this.baseUri != null) {
				try {
					// parseId reads the last segment. A table uri such as ".../decodedinfo" throws
					// NumberFormatException and gives -1.
					rowId = ContentUris.parseId(this.baseUri);
				} catch (final NumberFormatException nfe) {
					// Do nothing...rowId remains -1.
				}
			}
			return rowId;
		}
		public Uri getContentUri() {
			return this.info.contentUri;
		}
		public Uri getNotifyUri() {
			return this.info.notifyUri;
		}
		public String getSelection() {
			return this.selection;
		}
		public String[] getSelectionArgs() {
			return this.selectionArgs;
		}
		public String getTableName() {
			return this.info.tableName;
		}

		/**
		 * Execute the insertion operation on the provided database.
		 * Return the new row Id or -1 for failure.
		 * This version simply inserts the row.
		 * @param db
		 * @param cv
		 * @return the new row Id
		 */
		protected long insertRow(final SQLiteDatabase db, final ContentValues cv) {
			// "foo" is the null-column hack: with an empty cv the insert names column foo with
			// NULL, since SQLite needs at least one column.
			return db.insert(this.getTableName(), "foo", cv);
		}

		/**
		 * Delete the preped entries from the in-memory cache.
		 * @return number of rows deleted.
		 */
		protected int deleteFromCache() {
			return 0;
		}

		/**
		 * Hook after service deletion operation.
		 * Identify affected resources and send service notifications.
		 * @param db
		 */
		protected void notifyDeleted(final SQLiteDatabase db) {
			final Uri notifyUri = this.getNotifyUri();
			// The id is the uri's last segment: ".../decodedinfo/42" gives "42", and a table uri
			// gives "decodedinfo".
			final String id = this.baseUri.getLastPathSegment();
			SecureMessageProvider.this.sendNotifierChange(notifyUri, "delete", id);
		}

		/**
		 * Hook after service insertion operation.
		 * Identify changes and affected resources and send service notifications.
		 */
		protected void notifyInserted(final SQLiteDatabase db, final Uri uri, final ContentValues insertedValues) {
			if (uri == null) {
				// nothing was inserted
				return;
			}
			final Uri notifyUri = this.getNotifyUri();
			final String id = uri.getLastPathSegment();
			SecureMessageProvider.this.sendNotifierChange(notifyUri, "insert", id);
		}

		/**
		 * Hook after service update operation.
		 * Identify changes and affected resources and send service notifications.
		 */
		protected void notifyUpdated(final SQLiteDatabase db, final ContentValues updatedValues) {
			final Uri notifyUri = this.getNotifyUri();
			final String id = this.baseUri.getLastPathSegment();
			SecureMessageProvider.this.sendNotifierChange(notifyUri, "update", id);
		}

		/**
		 * Hook before service deletion operation.
		 * Transform or modify arguments.
		 * @param db
		 * @return how the deletion is to be done
		 */
		protected DeleteMode preProcessDelete(final SQLiteDatabase db) {
			return DeleteMode.HARD;
		}
		/**
		 * Hook before inserting the row into the database.
		 * Modify or replace <em>cv</em>.
		 * Caller will process <em>cv</em> against the database.
		 * Return content values to have them merged into the <em>cv</em>.
		 * @param db
		 * @param cv content values to be inserted into database
		 * @return additional content values, or null
		 */
		protected ContentValues preProcessInsert(final SQLiteDatabase db, final ContentValues cv) {
			return null;
		}

		/**
		 * Hook before service update operation to slightly alter <em>cv</em> before database ops.
		 * @param db
		 * @param cv content values to be updated to database
		 * @return additional content values for the update notification, or null
		 */
		protected ContentValues preProcessUpdate(final SQLiteDatabase db, final ContentValues cv) {
			return null;
		}

		/**
		 * Return a cursor for in-memory data.
		 * @return cursor, or null to query the database
		 */
		protected Cursor getCachedCursor() {
			return null;
		}

		/**
		 * Hook to examine processed query results.
		 * @param cursor
		 * @return cursor to return results from query.
		 */
		protected Cursor processQueryResult(final Cursor cursor) {
			return cursor;
		}

		/**
		 * Hook for processing query result for results without allowable entries.
		 * Returns true to trigger requery, false to return most recent result
		 * @param result
		 * @return true indicates a requery is desired, false allows current result
		 */
		protected boolean shouldRequery(final Cursor result) {
			return false;
		}

		/**
		 * Restrict <em>this.selection</em> to the row id of the uri, if it has one.
		 */
		public void applyAccountFilter() {
			// Only row uris add their id to the selection; table uris keep the caller's selection.
			// Subclasses call this from their constructor, so the filter applies to query, update
			// and delete alike. ReplaceInsertProcessor and plain TableProcessor don't call it.
			if (this.getRowId() != -1) {
				this.selection = PimContentProvider.whereWithId(this.baseUri.getLastPathSegment(), this.selection);
			}
		}

		/**
		 * Save projection information for later consideration.
		 * This is a no-op in many cases.
		 *
		 * The default version simply records the value.
		 * @param db Readable database.
		 * @param projection from original query call
		 */
		protected void setProjection(final SQLiteDatabase db, final String[] projection) {
			this.projection = projection;
		}

		/**
		 * Update the rows and return the number of affected rows (check Android's
		 * {@link android.database.sqlite.SQLiteDatabase#update(String, ContentValues, String, String[]) update} rules).
		 * @param db
		 * @param cv
		 * @return number of rows updated
		 */
		protected int updateRows(final SQLiteDatabase db, final ContentValues cv) {
			int rowsUpdated = 0;
			ContentValues cvAdj = null;
			try {
				cvAdj = this.preProcessUpdate(db, cv);
				final String tableName = this.getTableName();
				// preProcessUpdate runs first, so hooks can read the old rows or adjust cv before
				// they are overwritten.
				rowsUpdated = db.update(tableName, cv, this.getSelection(), this.getSelectionArgs());
				Logger2.info(LOG_TAG, "pimUpdate: updated %d rows in table %s", rowsUpdated, tableName);
			} catch (final SQLException ex) {
				Logger2.info(LOG_TAG, "pimUpdate: SQLException - " + ex.toString());
			}
			if (rowsUpdated > 0) {
				if (cvAdj == null) {
					cvAdj = new ContentValues();
				}
				// The caller's values override same-named keys from preProcessUpdate in the
				// notification.
				cvAdj.putAll(cv);
				this.notifyUpdated(db, cvAdj);
			}
			return rowsUpdated;
		}
	}

	/**
	 * Specialized for insertion by replacing existing rows.
	 */
	private class ReplaceInsertProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		ReplaceInsertProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
		}

		/**
		 * Insert the row, replacing a conflicting one.
		 * @param db
		 */
		@Override
		protected long insertRow(final SQLiteDatabase db, final ContentValues cv) {
			// REPLACE deletes any row conflicting on a unique key and inserts a new one, so the
			// returned row id can differ from the old row's.
			return db.replace(this.getTableName(), "foo", cv);
		}
	}

	/**
	 * Specialized for message deletion where MIME files need to be removed.
	 */
	private class MimeDeleteProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		MimeDeleteProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
		}

		/**
		 * Check the MIME BodyFileStore and delete as necessary.
		 * @param db
		 * @return how the deletion is to be done
		 */
		@Override
		public DeleteMode preProcessDelete(final SQLiteDatabase db) {
			final String[] uri = new String[] { "mime_uri" };
			// MIME files are removed here, before the rows, since after the delete their mime_uri
			// values can no longer be read.
			final Cursor cursor = db.query(this.getTableName(), uri, this.getSelection(), this.getSelectionArgs(), null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						final String mimeUri = cursor.getString(0);
						if (mimeUri != null) {
							BodyFileStore.deleteByUri(mimeUri);
						}
					}
				} catch (final Throwable ex) {
					Logger2.info(LOG_TAG, "Exception preProcessDelete " + ex.getMessage());
				} finally {
					cursor.close();
				}
			}
			return super.preProcessDelete(db);
		}
	}

	/**
	 * Specialized for attachments where attachment files need to be removed.
	 */
	private class AttachmentDeleteProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		AttachmentDeleteProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
		}

		/**
		 * Check the attachment file store and delete as necessary.
		 * @param db
		 * @return how the deletion is to be done
		 */
		@Override
		protected DeleteMode preProcessDelete(final SQLiteDatabase db) {
			final String[] uri = new String[] { "uri" };
			// Attachment files are removed before their rows for the same reason. Null or empty
			// uri values are skipped, and a file that doesn't exist is not an error.
			final Cursor cursor = db.query(this.getTableName(), uri, this.getSelection(), this.getSelectionArgs(), null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						final String uriPath = cursor.getString(0);
						if (uriPath != null && !uriPath.isEmpty()) {
							final Uri attUri = Uri.parse(uriPath);
							final File file = AttachmentUtilities.getAttachmentFile(getContext(), attUri);
							if ((file != null) && file.exists()) {
								final boolean wasFileDeleted = file.delete();
								Logger2.debug(LOG_TAG, "Attachment delete" + (wasFileDeleted ? "d" : " failed"));
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
			return super.preProcessDelete(db);
		}

		@Override
		public ContentValues preProcessInsert(final SQLiteDatabase db, final ContentValues cv) {
			return AttachmentProcessor.removeDenormalizedFields(cv);
		}

		/**
		 * Disallow updating of denormalized columns.
		 * @param cv content values to be updated to database
		 * @return content values from removing the denormalized columns
		 */
		@Override
		public ContentValues preProcessUpdate(final SQLiteDatabase db, final ContentValues cv) {
			return AttachmentProcessor.removeDenormalizedFields(cv);
		}
	}

	/**
	 * Specialized for settings.
	 */
	private class SettingsProcessor extends TableProcessor {
		private ArrayList<String> accountIds;
		private String[] columnNames;

		/**
		 * Construct object with code, uri, and operation arguments
		 */
		SettingsProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
			this.columnNames = null;
		}

		/**
		 * Add the setting value to the row.
		 * @param cursor
		 * @param colName
		 * @param row
		 */
		private void addSettingValue(final Cursor cursor, final String colName, final EmailRestrictions restrictions, final MatrixCursor.RowBuilder row) {
			final int idx = cursor.getColumnIndex(colName);
			if (colName.equals("smime_forced")) {
				row.add(colName, restrictions.allowsOptionalSigning() ? 1 : 0);
			} else if (colName.equals("smime_clear_sign_possible")) {
				row.add(colName, restrictions.allowsSigning() ? 1 : 0);
			} else if (colName.equals("smime_enabled")) {
				final boolean enabled = cursor.getInt(idx) > 0 ? true : false;
				row.add(colName, restrictions.allowsEncryption(enabled) ? 1 : 0);
			} else if (colName.equals("default_encoding")) {
				row.add(colName, restrictions.findEncoding(Encoding.valueOf(cursor.getInt(idx))).value());
			} else if (colName.equals("allowed_encodings")) {
				final List<Encoding> encodings = restrictions.getEncodings();
				final JSONArray array = new JSONArray();
				for (final Encoding encoding : encodings) {
					array.put(encoding.value());
				}
				row.add(colName, array.toString());
			} else if (colName.equals("chosen_hash_algorithm")) {
				final List<String> hashAlgorithmValues = restrictions.getSecondaryServers();
				// getColumnIndex gives -1 when the column isn't in the database projection. A
				// caller asking for chosen_hash_algorithm must also ask for
				// user_selected_hash_algorithm.
				int userHashAlgorithm = cursor.getInt(cursor.getColumnIndex("user_selected_hash_algorithm"));
				if (userHashAlgorithm == HashAlgorithm.UNKNOWN.value()) {
					userHashAlgorithm = defaultHashAlgorithm.value();
					// RowBuilder.add by name sets a value only in a column the result has, so this
					// replacement shows only when user_selected_hash_algorithm was requested. If
					// that column comes later in the projection, the else branch writes the raw
					// stored value over it.
					row.add("user_selected_hash_algorithm", userHashAlgorithm);
				}
				final JSONArray array = new JSONArray();
				final boolean niapEnabled = SecureEmailHelper.isNiapEnabled();
				int chosenAllowedAlgorithm = userHashAlgorithm;
				boolean foundLeastSecureAlgo = false;
				// Walks the allowed list in order, leaving out SHA1 under NIAP. The chosen value
				// is the first entry at least as large as the user's choice, or the last entry if
				// none is. Example: list "2","3","4" with user choice 3 gives [2,3,4] and 3; with
				// user choice 5 it gives 4. An empty list keeps the user's choice.
				for (int i = 0; i < hashAlgorithmValues.size(); i++) {
					final int hashAlgo = Integer.parseInt(hashAlgorithmValues.get(i));
					if (niapEnabled && hashAlgo == HashAlgorithm.SHA1.value()) {
						continue;
					}
					array.put(hashAlgo);
					if (!foundLeastSecureAlgo) {
						if (hashAlgo >= userHashAlgorithm) {
							foundLeastSecureAlgo = true;
						}
						chosenAllowedAlgorithm = hashAlgo;
					}
				}
				row.add("allowed_hash_algorithms", array.toString());
				row.add(colName, chosenAllowedAlgorithm);
			} else {
				// A NULL column adds nothing, so that cell stays null.
				final int type = cursor.getType(idx);
				if (type == Cursor.FIELD_TYPE_INTEGER) {
					row.add(colName, cursor.getLong(idx));
				} else if (type == Cursor.FIELD_TYPE_FLOAT) {
					row.add(colName, cursor.getDouble(idx));
				} else if (type == Cursor.FIELD_TYPE_STRING) {
					row.add(colName, cursor.getString(idx));
				} else if (type == Cursor.FIELD_TYPE_BLOB) {
					row.add(colName, cursor.getBlob(idx));
				}
			}
		}

		/**
		 * Compare new settings with old setting to collect accounts whose encryption key changes.
		 * @param db
		 * @param cv content values to be updated to database
		 */
		private void collectAccountsToReset(final SQLiteDatabase db, final ContentValues cv) {
			if (!cv.containsKey("smime_encryption_key")) {
				return;
			}
			final String keyId = cv.getAsString("smime_encryption_key");
			final String[] accountCol = { "account_id", "smime_encryption_key" };
			// Must run before the update, while rows still hold the old key. An account is
			// collected when its stored key differs from the new one; a null key equals a null
			// key.
			final Cursor cursor = db.query(this.getTableName(), accountCol, this.getSelection(), this.getSelectionArgs(), null, null, null);
			if (cursor != null) {
				try {
					final int count = cursor.getCount();
					if (count != 0) {
						this.accountIds = new ArrayList<String>(cursor.getCount());
						while (cursor.moveToNext()) {
							if (!TextUtils.equals(keyId, cursor.getString(1))) {
								this.accountIds.add(cursor.getString(0));
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		}


		/**
		 * Build the requested columns, including the computed settings.
		 * Closes the database cursor.
		 * @param cursor
		 * @return cursor with the requested columns
		 */
		@Override
		protected Cursor processQueryResult(final Cursor cursor) {
			final EmailRestrictions restrictions = new EmailRestrictions(getContext());
			// One output row per database row. The database cursor is closed here and only the
			// in-memory copy is returned.
			final MatrixCursor newCursor = new MatrixCursor(this.columnNames);
			while (cursor.moveToNext()) {
				final MatrixCursor.RowBuilder build = newCursor.newRow();
				for (final String colName : this.columnNames) {
					this.addSettingValue(cursor, colName, restrictions, build);
				}
			}
			cursor.close();
			return super.processQueryResult(newCursor);
		}

		/**
		 * Clear decoded data for accounts with modified settings.
		 *
		 * @param updatedValues
		 */
		@Override
		protected void notifyUpdated(final SQLiteDatabase db, final ContentValues updatedValues) {
			// Reached only when the update changed at least one row. Each collected account loses
			// its decoded infos, bodies and attachments.
			if (this.accountIds != null && !this.accountIds.isEmpty()) {
				for (final String accountId : this.accountIds) {
					SecureMessageProvider.this.clearDecodedMessagesForAccount(accountId);
				}
			}
			super.notifyUpdated(db, updatedValues);
		}

		/**
		 * Remember the requested columns and remove the computed ones from the database projection.
		 * @param db readable database
		 * @param _projection
		 */
		@Override
		protected void setProjection(final SQLiteDatabase db, final String[] _projection) {
			this.columnNames = _projection;
			// The computed columns are taken out so the database is asked only for stored ones.
			// columnNames keeps the full list, so processQueryResult can rebuild every requested
			// column in order. smime_enabled and default_encoding stay, because their computed
			// values start from the stored ones. ArrayList.remove drops only the first occurrence
			// of a name.
			final ArrayList<String> dbCols = new ArrayList<String>(Arrays.asList(_projection));
			if (dbCols.contains("smime_forced")) {
				dbCols.remove("smime_forced");
			}
			if (dbCols.contains("allowed_encodings")) {
				dbCols.remove("allowed_encodings");
			}
			if (dbCols.contains("smime_clear_sign_possible")) {
				dbCols.remove("smime_clear_sign_possible");
			}
			if (dbCols.contains("allowed_hash_algorithms")) {
				dbCols.remove("allowed_hash_algorithms");
			}
			if (dbCols.contains("chosen_hash_algorithm")) {
				dbCols.remove("chosen_hash_algorithm");
			}
			super.setProjection(db, dbCols.toArray(new String[dbCols.size()]));
		}

		@Override
		protected ContentValues preProcessUpdate(final SQLiteDatabase db, final ContentValues cv) {
			this.collectAccountsToReset(db, cv);
			return super.preProcessUpdate(db, cv);
		}
	}

	/**
	 * Specialized for received messages: asks the interceptor to process a message not found.
	 */
	private class InterceptorNotifyProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		InterceptorNotifyProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
		}

		/**
		 * @return true to trigger retry
		 */
		@Override
		protected boolean shouldRequery(final Cursor cursor) {
			if (cursor == null || cursor.getCount() > 0) {
				// We have at least one good result.
				return false;
			}
			final String selection = this.getSelection();
			final String[] selectionArgs = this.getSelectionArgs();
			if (selection == null || selectionArgs == null || selectionArgs.length < 1 || !selection.startsWith("message_id")) {
				// We can't deal with any decoding problems.
				return false;
			}
			// We have no results and can deal with them.
			final long id;
			try {
				// The first argument is taken as the message id. A non-numeric id gives no
				// requery.
				id = Long.parseLong(selectionArgs[0]);
			} catch (final NumberFormatException e) {
				return false;
			}
			// The interceptor is asked to process the message, then pimQuery runs the query once
			// more.
			SecureMessageInterceptorReceiver.processMessageById(SecureMessageProvider.this.getContext(), id);
			return true;
		}
	}

	/**
	 * Specialized for decoded info.
	 */
	private class DecodedInfoProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		DecodedInfoProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
		}

		/**
		 * Redecode from decoded data.
		 * Retriggers on transient intermediate decoding failures.
		 * @param result
		 * @return true if a decoding was triggered
		 */
		private boolean retriggerDecode(final Cursor result) {
			final int columnIndex = result.getColumnIndex("decode_error");
			// Requires a decode_error column, at least one row and a message-id filter. Only the
			// first row's error is looked at.
			if (columnIndex >= 0 && result.moveToFirst() && SecureMessageProvider.hasMessageIdFilter(this.selection, this.selectionArgs)) {
				final String[] selectionArgs = this.getSelectionArgs();
				final int decodeError = result.getInt(columnIndex);
				// Precedence groups this as download failure || ((not available || not available
				// sig) && ARM device). An attachment download failure always retriggers; the other
				// two codes retrigger only on ARM devices.
				if (decodeError == SecureEmailResultCode.UNABLE_TO_DOWNLOAD_ATTACHMENT.getCode() ||
						(decodeError == SecureEmailResultCode.SECURE_EMAIL_NOT_AVAILABLE.getCode()
						|| decodeError == SecureEmailResultCode.SECURE_EMAIL_NOT_AVAILABLE_SIG.getCode()) && SecureEmailHelper.isArmDevice()) {
					Log.d(LOG_TAG, "postProcessQuery: Retriggering decodeMessage for message id:" + selectionArgs[0]);
					SecureMessageProvider.this.decodeMessage(selectionArgs[0]);
					return true;
				}
			}
			return false;
		}

		/**
		 * Refresh the certificate status from the decoded data.
		 * @param result
		 * @return true if a certificate status update was started
		 */
		private boolean redecodeFromCursor(final Cursor result) {
			if (result != null && result.moveToFirst()) {
				final DecodedInfo decodedInfo = new DecodedInfo(result);
				// An id of -1 marks a row DecodedInfo could not read.
				if (decodedInfo.id == -1L) {
					// Bad decoded info.  Bail...
					return false;
				}
				final byte[] leafCert = decodedInfo.getLeafCertificate();
				if (leafCert == null || leafCert.length == 0) {
					return false;
				}
				final Uri decodedUri = ContentUris.withAppendedId(DecodedInfoColumns.CONTENT_URI, decodedInfo.id);
				SecureMessageProvider.this.updateCertificateStatus(decodedUri, leafCert, decodedInfo.signedBy, decodedInfo.certificateStatus, decodedInfo.chainStatus, decodedInfo.certificateDetailsStatus);
				return true;
			}
			return false;
		}

		@Override
		protected void notifyInserted(final SQLiteDatabase db, final Uri uri, final ContentValues insertedValues) {
			// Clearing the tracker entry lets the next empty result for this message request a
			// decoding without waiting out the two minutes.
			final String id = insertedValues.getAsString("message_id");
			if (id != null) {
				SecureMessageProvider.this.removeFromDecodeQueue(id);
				Logger2.debug(LOG_TAG, "Calling removeFromDecodeQueue from postProcessInsert with messageId %s", id);
			}
			super.notifyInserted(db, uri, insertedValues);
		}

		/**
		 * @return true to trigger retry
		 */
		@Override
		protected boolean shouldRequery(final Cursor cursor) {
			// Precedence reads this as (rows came back) || (no message-id filter). Only an empty
			// result for a message id skips the block and requests a decoding.
			if (cursor != null && cursor.getCount() != 0 || !SecureMessageProvider.hasMessageIdFilter(this.selection, this.selectionArgs)) {
				// redecode from decoded info?
				if (this.retriggerDecode(cursor)) {
					// moveToPosition(-1) rewinds to before the first row and returns false, so
					// this returns true and pimQuery queries once more. The decode or status check
					// just started runs on the executor, so the second result can still hold the
					// old values.
					return !(cursor.moveToPosition(-1));
				}
				if (this.redecodeFromCursor(cursor)) {
					return !(cursor.moveToPosition(-1));
				}
				return false;
			}
			// No result for the message ID: request a decoding.
			SecureMessageProvider.this.decodeMessage(this.selectionArgs[0]);
			return true;
		}

		@Override
		protected void notifyUpdated(final SQLiteDatabase db, final ContentValues updatedValues) {
			final String id = updatedValues.getAsString("message_id");
			if (id != null) {
				SecureMessageProvider.this.removeFromDecodeQueue(id);
				Logger2.debug(LOG_TAG, "Calling removeFromDecodeQueue from postProcessUpdate with messageId %s", id);
			}
			super.notifyUpdated(db, updatedValues);
		}
	}

	/**
	 * Specialized for mesage body.
	 */
	private class MessageProcessor extends TableProcessor {
		/**
		 * Construct object with code, uri, and operation arguments
		 */
		MessageProcessor(final TableInfo info, final Uri uri, final int code, final String selection, final String[] selectionArgs) {
			super(info, uri, code, selection, selectionArgs);
			this.applyAccountFilter();
		}

		/**
		 * Update the timestamp column.
		 */
		private void touchTimestamp() {
			final ContentValues values = new ContentValues(1);
			values.put("timestamp", SecureMessageProvider.currentTimeSeconds());
			final SQLiteDatabase db = SecureMessageProvider.this.getWritableDatabase();
			// Goes straight to the database, so no timestamp hook, notification or body file
			// handling runs for this write.
			db.update(this.getTableName(), values, this.getSelection(), this.getSelectionArgs());
		}

		/**
		 * Attempt to delete the body file associated with given URI.
		 * @param uriVal URI for body file as string.
		 */
		private void deleteBodyFile(final String uriVal) {
			final File bodyFile = BodyFileStore.getFile(SecureMessageProvider.this.getContext(), Uri.parse(uriVal));
			if (bodyFile != null && bodyFile.exists()) {
				if (!bodyFile.delete()) {
					Logger2.warn(LOG_TAG, "Failed to delete email body: %s", uriVal);
				}
			}
		}

		private void deleteOldMessages(final SQLiteDatabase db, final String accountId) {
			final List<String> oldIds = this.listOldMessageIds(db, accountId);
			if (oldIds.isEmpty()) {
				return;
			}
			try {
				db.beginTransaction();
				for (final String oldId : oldIds) {
					final String[] selectionArgs = new String[] { accountId, oldId };
					// Rows go through the provider's delete rather than db.delete, so each table's
					// processor also removes its body and attachment files. The enclosing
					// transaction lets the three tables' deletions commit together.
					SecureMessageProvider.this.delete(DecodedInfoColumns.CONTENT_URI, "account_id=? AND message_id=?", selectionArgs);
					SecureMessageProvider.this.delete(MessageBodyColumns.CONTENT_URI, "account_id=? AND message_id=?", selectionArgs);
					SecureMessageProvider.this.delete(AttachmentColumns.CONTENT_URI, "account_id=? AND message_id=?", selectionArgs);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Collect the body file URIs of the selected rows.
		 * @param db
		 * @return the URIs, or null if no rows are selected
		 */
		private ArrayList<String> collectBodyUris(final SQLiteDatabase db) {
			final String[] uri = new String[] { "message_body_uri" };
			final Cursor cursor = db.query(this.getTableName(), uri, this.getSelection(), this.getSelectionArgs(), null, null, null);
			ArrayList<String> uriRet = null;
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) { // Count makes a difference here.
						final int colIdx = cursor.getColumnIndex(uri[0]);
						uriRet = new ArrayList<String>(cursor.getCount());
						while (cursor.moveToNext()) {
							final String uriVal = cursor.getString(colIdx);
							if (uriVal != null && uriVal.length() > 0) {
								uriRet.add(uriVal);
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
			return uriRet;
		}

		/**
		 * List message IDs with a timestamp older than the most
		 * recent 20 messages. Returns an empty list if 20 or fewer
		 * messages exist for the account.
		 * @param db writable database for account
		 * @param accountId
		 * @return the older message IDs
		 */
		private List<String> listOldMessageIds(final SQLiteDatabase db, final String accountId) {
			final String[] columns = { "message_id" };
			final String selection = "account_id=?";
			final String[] selectionArgs = new String[] { accountId };
			final String sortOrder = "timestamp DESC";
			List<String> ids = null;
			final Cursor cursor = db.query(this.getTableName(), columns, selection, selectionArgs, null, null, sortOrder);
			if (cursor != null) {
				try {
					final int count = cursor.getCount();
					if (count > 20) {
						ids = new ArrayList<String>(count - 20);
						// Rows are newest first. With 23 rows, position 19 is the 20th row, so the
						// loop collects positions 20 to 22: the three oldest ids.
						cursor.moveToPosition(19);
						while (cursor.moveToNext()) {
							ids.add(cursor.getString(0));
						}
					}
				} finally {
					cursor.close();
				}
			}
			return ids == null ? Collections.<String>emptyList() : ids;
		}

		/**
		 * Delete the body files recorded by preProcessDelete.
		 *
		 * @param db
		 */
		@Override
		protected void notifyDeleted(final SQLiteDatabase db) {
			if (this.messageBodyUris != null) {
				for (final String uriVal : this.messageBodyUris) {
					this.deleteBodyFile(uriVal);
				}
			}
			super.notifyDeleted(db);
		}

		/**
		 * Delete older messages and their attachments so the database doesn't get too large
		 */
		@Override
		protected void notifyInserted(final SQLiteDatabase db, final Uri uri, final ContentValues insertedValues) {
			if (uri != null) {
				final String accountId = insertedValues.getAsString("account_id");
				if (accountId != null) {
					// Trimming runs after pimInsert's transaction has ended. The new row carries
					// the current second, so it is among the kept 20 unless many rows share that
					// second.
					this.deleteOldMessages(db, accountId);
				}
			}
			super.notifyInserted(db, uri, insertedValues);
		}

		private ArrayList<String> messageBodyUris;


		/**
		 * An empty result for a message ID triggers decoding; otherwise the timestamp is updated.
		 */
		@Override
		protected boolean shouldRequery(final Cursor result) {
			// Every non-empty query, and every query without a message-id filter, refreshes the
			// timestamp of the selected rows. Bodies that are read therefore stay among the 20
			// newest kept by deleteOldMessages. A table uri with a null selection touches every
			// row.
			if (result != null && result.getCount() != 0 || !SecureMessageProvider.hasMessageIdFilter(this.selection, this.selectionArgs)) {
				this.touchTimestamp();
				return false;
			}
			// We have no results and can deal with them.  Attempt to decode.
			// decodeMessage ensure a duplicate request isn't made in short period of time.
			SecureMessageProvider.this.decodeMessage(this.selectionArgs[0]);
			return true;
		}

		/**
		 * Record the body file URIs of the rows to be deleted.
		 * @return how the deletion is to be done
		 */
		@Override
		protected DeleteMode preProcessDelete(final SQLiteDatabase db) {
			// The uris must be read before the rows are gone. notifyDeleted removes the files only
			// when at least one row was deleted, and a null list (no rows matched) removes
			// nothing. The field belongs to this processor, and one processor is built per call.
			this.messageBodyUris = this.collectBodyUris(db);
			return super.preProcessDelete(db);
		}

		@Override
		protected ContentValues preProcessInsert(final SQLiteDatabase db, final ContentValues cv) {
			// Stored into cv itself rather than returned, because pimInsert inserts cv and not the
			// returned values.
			cv.put("timestamp", SecureMessageProvider.currentTimeSeconds());
			return super.preProcessInsert(db, cv);
		}

		@Override
		protected ContentValues preProcessUpdate(final SQLiteDatabase db, final ContentValues cv) {
			// Stored into cv itself, because updateRows writes cv to the table.
			cv.put("timestamp", SecureMessageProvider.currentTimeSeconds());
			return super.preProcessUpdate(db, cv);
		}
	}

	/**
	 * Table information data class.
	 */
	private static class TableInfo {
		final String tableName;
		final Uri contentUri;
		final Uri notifyUri;

		TableInfo(final String tableName, final Uri contentUri, final Uri notifyUri) {
			this.tableName = tableName;
			this.contentUri = contentUri;
			this.notifyUri = notifyUri;
		}
	}
}
