/*
 * Serves a certificates table and a per-email status table through content provider entry points
 * that map a matched URI to a table and, for item URIs, to a row id taken from the last path
 * segment. Writes run in transactions and notify observers. Certificate writes also reset
 * created_at for the affected emails in a separate certificate provider. The Import URI decodes a
 * certificate, derives its dates, digests and identifiers, reuses or replaces rows with the same
 * SHA-256 digest and email, and can add a linked status row in the same transaction.
 */
package com.garrobex.certificates.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.AppLogger;

import app.certs.CertificateUtils;

import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.security.tp.TpX509Certificate;

import app.galsarel.provider.CertificateContract.CertificatesContract;
import app.galsarel.provider.CertificateContract.CertificatesContract.CertificateSource;
import app.galsarel.provider.CertificateContract.StatusContract;

import contract.CertificateColumns;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CertificateContentProvider extends PimContentProvider {
	private static final String TAG = "CertificateProvider";

	private static final String TABLE_CERTIFICATE = "Certificates";
	private static final String TABLE_SMIME_RESULTS = "Status";
	private static final String CERTIFICATES_EMAIL = "email";

	/**
	 * Codes returned by URI_MATCHER; plain codes address a whole table, and ITEM codes address one
	 * row by numeric id.
	 */
	private static final int URI_CERTIFICATE = 0;
	private static final int URI_CERTIFICATE_ITEM = 1;
	private static final int URI_CERTIFICATES_IMPORT = 2;
	private static final int URI_STATUS = 3;
	private static final int URI_STATUS_ITEM = 4;

	/** UriMatcher for the provider's authority. */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/** Volatile so no need to synchronize it. */
	private volatile CertificateDatabaseHelper dbHelper;

	public CertificateContentProvider() {
		super();
	}

	@Override
	protected void closeAllDatabases() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Skips null values so that an absent digest or extension leaves the column unset instead of
	 * writing NULL.
	 */
	private static void putIfNotNull(@NonNull ContentValues values, @NonNull String key, byte[] value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Keeps status-only keys out of a certificate row, because the certificates table has no such
	 * columns.
	 */
	private static void removeStatusFields(@NonNull ContentValues values) {
		values.remove("response_status");
		values.remove("cert_status");
	}

	/**
	 * Writes one status row stamped with the current time in seconds. Status.email is UNIQUE, so
	 * the replace drops any earlier row for the same email instead of failing.
	 */
	@Nullable
	private Uri insertStatus(@NonNull ContentValues values, @Nullable String email, @Nullable String certId) {
		values.put("email", email);
		values.put("timestamp", nowSeconds());
		if (certId != null) {
			values.put("cert_id", certId);
		}

		return replaceRow(TABLE_SMIME_RESULTS, StatusContract.statusUri, values, StatusContract.statusUri);
	}

	@Override
	protected SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	@Override
	protected SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}

	@Override
	protected boolean handleStartDbMaintenance(SQLiteOpenHelper[] dbHelpers) {
		// Stale certificates are purged before the base class runs its own maintenance.
		purgeOldStatuses();

		return super.handleStartDbMaintenance(dbHelpers);
	}

	@Override
	protected SQLiteOpenHelper[] getDatabaseHelpers(boolean update) {
		return new SQLiteOpenHelper[0];
	}

	@Override
	protected void initializeDatabaseHelpers() {
		dbHelper = new CertificateDatabaseHelper(getContext());
	}

	/**
	 * Deletes by URI. Item URIs add the id from the last path segment to the caller's clause, and
	 * unmatched URIs delete nothing and return 0.
	 */
	@Override
	protected int pimDelete(@NonNull Uri uri, String whereClause, String[] selectionArgs) {
		String tableName = null;
		String certId = null;

		switch (URI_MATCHER.match(uri)) {
		case URI_CERTIFICATE:
			tableName = TABLE_CERTIFICATE;
			break;

		case URI_CERTIFICATE_ITEM:
			tableName = TABLE_CERTIFICATE;
			certId = uri.getLastPathSegment();
			break;

		case URI_STATUS:
			tableName = TABLE_SMIME_RESULTS;
			break;

		case URI_STATUS_ITEM:
			tableName = TABLE_SMIME_RESULTS;
			certId = uri.getLastPathSegment();
			break;

		default:
			AppLogger.debug(TAG, "delete uri not supported");
			break;
		}

		if (tableName != null) {
			return deleteRows(tableName, certId, whereClause, selectionArgs, uri);
		}

		return 0;
	}

	@Nullable
	@Override
	protected Uri pimInsert(@NonNull Uri uri, @NonNull ContentValues values) {

		// Only collection URIs and Import accept inserts; an item URI falls to the default branch
		// and yields null.
		switch (URI_MATCHER.match(uri)) {
		case URI_CERTIFICATE:
			return insertRow(TABLE_CERTIFICATE, CertificatesContract.certificatesUri, values,
					CertificatesContract.certificatesUri);

		case URI_CERTIFICATES_IMPORT:
			return handleImport(values);

		case URI_STATUS:
			return insertRow(TABLE_SMIME_RESULTS, StatusContract.statusUri, values, StatusContract.statusUri);

		default:
			AppLogger.debug(TAG, "insert uri not supported");
			return null;
		}
	}

	@Override
	protected boolean pimOnCreate() {
		AppLogger.debug(TAG, "CertificateContentProvider created");
		initUriMatcher();

		return true;
	}

	/**
	 * For collection URIs, selection arguments beyond the clause's placeholders become email
	 * alternatives. For example, where "origin=?" with args {"1","a@x","b@y"} becomes "(origin=?)
	 * AND (email=? OR email=?)". Item URIs add the id instead.
	 */
	@Nullable
	@Override
	protected Cursor pimQuery(@NonNull Uri uri, String[] projection, String where, String[] args, String sortOrder) {

		String tableName = null;
		switch (URI_MATCHER.match(uri)) {
		case URI_CERTIFICATE:
			tableName = TABLE_CERTIFICATE;
			where = expandSelection(where, args);
			break;

		case URI_CERTIFICATE_ITEM:
			tableName = TABLE_CERTIFICATE;
			where = PimContentProvider.whereWithId(uri.getLastPathSegment(), where);
			break;

		case URI_STATUS:
			tableName = TABLE_SMIME_RESULTS;
			where = expandSelection(where, args);
			break;

		case URI_STATUS_ITEM:
			tableName = TABLE_SMIME_RESULTS;
			where = PimContentProvider.whereWithId(uri.getLastPathSegment(), where);
			break;

		default:
			AppLogger.debug(TAG, "query uri not supported");
			tableName = null;
			break;
		}
		if (tableName != null) {
			return queryTable(tableName, projection, where, args, sortOrder, uri);
		}

		return null;
	}

	@Override
	@Nullable
	protected Bundle pimCall(@NonNull String method, @NonNull String arg, @NonNull Bundle extras) {
		// No call methods supported.
		return null;
	}

	@Override
	protected void pimShutdown() {
		closeAllDatabases();
		// Cleared after closing, so every later database access needs initializeDatabaseHelpers to
		// run again first.
		dbHelper = null;
	}

	/**
	 * Uses the same URI-to-table mapping as pimDelete; an unmatched URI updates nothing and
	 * returns 0.
	 */
	@Override
	protected int pimUpdate(@NonNull Uri uri, @NonNull ContentValues values, String whereClause,
			String[] whereClauseArgs) {
		String tableName = null;

		String certId = null;

		switch (URI_MATCHER.match(uri)) {
		case URI_CERTIFICATE:
			tableName = TABLE_CERTIFICATE;
			break;

		case URI_CERTIFICATE_ITEM:
			tableName = TABLE_CERTIFICATE;
			certId = uri.getLastPathSegment();
			break;

		case URI_STATUS:
			tableName = TABLE_SMIME_RESULTS;
			break;

		case URI_STATUS_ITEM:
			tableName = TABLE_SMIME_RESULTS;
			certId = uri.getLastPathSegment();
			break;

		default:
			AppLogger.debug(TAG, "update uri not supported");
			break;
		}

		if (tableName != null) {
			return updateRows(tableName, certId, values, whereClause, whereClauseArgs, uri);
		} else {
			return 0;
		}
	}

	/**
	 * Purge the certificates from Exchange or LDAP that are older than a day.
	 */
	private void purgeOldStatuses() {
		// Timestamps are stored in seconds, so one day is 86400; at now = 1000000 s the cutoff is
		// 913600.
		long oneDayAgo = (System.currentTimeMillis() / 1000) - 24 * 60 * 60;
		String where = "timestamp<? AND (origin=? OR origin=?)";
		// Delete rows with origin from Exchange or LDAP, and not fetched for a day.
		String[] selectionArgs = new String[] {
				String.valueOf(oneDayAgo),
				String.valueOf(CertificateSource.EXCHANGE.getValue()),
				String.valueOf(CertificateSource.LDAP.getValue())
		};
		// Goes through pimDelete and so through deleteRows, which also resets the SMCP cache for
		// the purged emails.
		pimDelete(CertificatesContract.certificatesUri, where, selectionArgs);
	}

	/**
	 * Deletes by _id without a notification URI, so observers are not notified here.
	 */
	private void deleteCertificateById(@NonNull ContentValues values, long certId) {
		// Delete it
		deleteRows(TABLE_CERTIFICATE, null, "(_id=?)", new String[] { String.valueOf(certId) },
				null);
	}

	/**
	 * Deletes the matching rows in a transaction. For the certificate table the cached certificates of the affected
	 * emails are cleared afterwards.
	 */
	private int deleteRows(@NonNull String tableName,
			@Nullable String certId,
			@Nullable String whereClause,
			@Nullable String[] selectionArgs,
			@Nullable Uri extraUri) {

		// Emails are read before the delete because the rows no longer exist afterwards.
		ArrayList<String> emails = null;
		// Collect the emails of the rows that are about to be deleted.
		if (TABLE_CERTIFICATE.equals(tableName)) {
			emails = getEmailsForDelete(certId, whereClause, selectionArgs);
		}

		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			// If an SQLException is thrown, setTransactionSuccessful is skipped, endTransaction
			// rolls the delete back, and 0 is reported.
			db.beginTransaction();
			if (certId != null) {
				whereClause = PimContentProvider.whereWithId(certId, whereClause);
			}

			count = db.delete(tableName, whereClause, selectionArgs);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			AppLogger.debug(TAG, "delete failed %s", e);
			count = 0;
		} finally {
			db.endTransaction();
		}

		// Observers and the SMCP cache are touched only when at least one row was removed.
		if (count > 0) {
			notifyChange(extraUri);
			// clear certs cached in smcp
			if (TABLE_CERTIFICATE.equals(tableName) && emails != null) {
				markCertificatesForSync(emails.toArray(new String[emails.size()]));
			}
		}

		return count;
	}

	@Nullable
	private Uri insertRow(@NonNull String tableName, @NonNull Uri uri, @NonNull ContentValues values,
			@NonNull Uri extraUri) {
		return insertOrReplaceRow(tableName, uri, values, extraUri, false);
	}

	@Nullable
	private Uri insertOrReplaceRow(@NonNull String tableName, @Nullable Uri uri, @NonNull ContentValues values,
			@NonNull Uri extraUri, boolean replace) {
		// Returns null without opening the database when no base URI is given.
		if (uri == null) {
			return null;
		}

		Uri result = null;
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.beginTransaction();

			long uriId;
			if (replace) {
				uriId = db.replace(tableName, "foo", values);
			} else {
				uriId = db.insert(tableName, "foo", values);
			}
			db.setTransactionSuccessful();

			// insert and replace return -1 on failure, and the result then stays null.
			if (uriId != -1) {
				result = ContentUris.withAppendedId(uri, uriId);
			}
		} catch (SQLException e) {
			AppLogger.debug(TAG, "insert failed %s", e);
			return null;
		} finally {
			db.endTransaction();
		}

		notifyChange(extraUri);
		// clear the cached certs for the email in smcp
		if (TABLE_CERTIFICATE.equals(tableName)) {
			// Uses the email in the inserted values, which fillCertificateValues may have taken
			// from the certificate itself.
			markCertificatesForSync(new String[] { values.getAsString(CERTIFICATES_EMAIL) });
		}
		return result;
	}

	@Nullable
	private Cursor queryTable(@NonNull String tableName, String[] projection, String selection, String[] otherArgs,
			String orderBy, Uri extraUri) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor result;
		try {
			// Do a query
			result = db.query(tableName, projection, selection, otherArgs, null, null, orderBy);
		} catch (SQLException e) {
			result = null;
			AppLogger.debug(TAG, "query failed %s", e);
		}

		// Update view with notification
		if (extraUri != null && result != null && null != getContext()) {
			// Lets the returned cursor observe changes reported for extraUri through notifyChange.
			result.setNotificationUri(getContext().getContentResolver(), extraUri);
		}

		return result;
	}

	@Nullable
	private Uri replaceRow(@NonNull String tableName, @NonNull Uri uri, @NonNull ContentValues values,
			@NonNull Uri extraUri) {
		return insertOrReplaceRow(tableName, uri, values, extraUri, true);
	}

	private int updateRows(@NonNull String tableName,
			@Nullable String certId,
			@NonNull ContentValues values,
			@Nullable String whereClause,
			@Nullable String[] whereClauseArgs,
			@Nullable Uri extraUri) {
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			if (certId != null) {
				whereClause = PimContentProvider.whereWithId(certId, whereClause);
			}

			count = db.update(tableName, values, whereClause, whereClauseArgs);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			AppLogger.debug(TAG, "update failed %s", e);
			count = 0;
		} finally {
			db.endTransaction();
		}

		// Observers are notified whether or not any row matched.
		notifyChange(extraUri);
		return count;
	}

	/**
	 * Appends an OR group of email placeholders to the caller's clause and returns the clause
	 * unchanged for a count of zero or less. With "origin=?" and count 2 it returns "(origin=?)
	 * AND (email=? OR email=?)". The size computed first is only the StringBuilder's initial
	 * capacity: 2 * (5 + 6) + 10 + 8 = 40.
	 */
	private static String buildEmailSelection(@Nullable String whereClause, int emailCount) {
		if (emailCount <= 0) {
			return whereClause;
		}
		String emailColumn = CERTIFICATES_EMAIL;

		final int emailColumnSize = emailColumn.length();
		final int sizeForEqualsStatement = emailColumnSize
				+ "=? OR ".length(); // column name and "=? OR " per argument
		final int estimatedSize;
		{
			int estimatedArgSize = emailCount * sizeForEqualsStatement;
			int estimatedSelectionSize = 10; // brackets and " AND " around the caller's selection
			int whereClauseSize = (whereClause != null) ? whereClause.length() : 0;
			estimatedSize = estimatedArgSize + estimatedSelectionSize + whereClauseSize;
		}

		StringBuilder where = new StringBuilder(estimatedSize);

		if (whereClause != null && whereClause.length() > 0) {
			// scope the user-provided selection arguments to avoid conflicts
			where.append("(").append(whereClause).append(") AND ");
		}

		where.append("(").append(emailColumn).append("=?");

		for (int i = 1; i < emailCount; i++) {
			where.append(" OR ").append(emailColumn).append("=?");
		}

		where.append(")");
		return where.toString();
	}

	/**
	 * Selection arguments the clause has no placeholder for become email alternatives. A null args
	 * array, or no surplus argument, leaves the clause as it is.
	 */
	private static String expandSelection(String whereClause, String[] otherArgs) {
		// No selection arguments
		if (otherArgs == null) {
			return whereClause;
		}
		int placeholders = countPlaceholders(whereClause);
		// Number of selection arguments to convert into where clause
		int rem = otherArgs.length - placeholders;
		if (rem > 0) {
			whereClause = buildEmailSelection(whereClause, rem);
		}
		return whereClause;
	}

	/**
	 * Fills certificate columns from the parsed certificate: dates as epoch seconds, the subject
	 * common name, three digests and the DER encoding. A caller-supplied email is kept and used in
	 * preference to the address in the certificate.
	 */
	private static void fillCertificateValues(@NonNull X509Certificate cert, @NonNull ContentValues values) {
		values.put("timestamp", nowSeconds());
		values.put("issued_date", toEpochSeconds(cert.getNotBefore()));
		values.put("expiry_date", toEpochSeconds(cert.getNotAfter()));
		values.put("description", getCertificateDescription(cert));

		putIfNotNull(values, "sha256", CertificateUtils.digestCertificate(cert, "SHA256"));
		putIfNotNull(values, "sha1", CertificateUtils.digestCertificate(cert, "SHA1"));
		putIfNotNull(values, "md5", CertificateUtils.digestCertificate(cert, "MD5"));

		final byte[] encoded = CertificateUtils.getEncodedBytes(cert);
		values.put("certificate", encoded);

		// Try-with-resources closes the wrapper after the email, issuer-and-serial and subject key
		// id are read.
		try (final TpX509Certificate tpCert = new TpX509Certificate(encoded)) {
			// Take email from tpwrapper if it's not from user
			if (!values.containsKey(CERTIFICATES_EMAIL)) {
				String email = tpCert.getEmailAddress();
				if (email != null) {
					values.put(CERTIFICATES_EMAIL, email);
				}
			}

			putIfNotNull(values, "issuer_and_serial_number",
					tpCert.getIssuerAndSerialNumber());
			putIfNotNull(values, "subject_key",
					tpCert.getExtensionByOid(TpX509Certificate.TP_OID_PKIX_CE_SUBJECT_KEY_ID));
		}
	}

	/**
	 * Builds an "email IN(?,...)" clause with the given number of placeholders.
	 *
	 * @param argumentCount
	 *            The number of placeholders
	 * @return The clause, or null if there are no arguments
	 */
	private String buildInClause(int argumentCount) {
		// Builds a clause such as "email IN(?,?,?)" for 3 arguments: the loop appends count - 1
		// "?," entries and the last "?)" closes the list, so the 15-character capacity matches
		// exactly.
		if (argumentCount <= 0) {
			return null;
		}
		// one "?," per argument
		StringBuilder inClause = new StringBuilder(CERTIFICATES_EMAIL.length() + " IN(".length() + argumentCount * 2);
		inClause.append(CERTIFICATES_EMAIL).append(" IN(");
		for (int i = argumentCount - 1; i > 0; --i) {
			inClause.append("?,");
		}
		inClause.append("?)");
		return inClause.toString();
	}

	/**
	 * Counts every '?' character in the text, so a null or empty selection counts 0.
	 */
	private static int countPlaceholders(@Nullable String selection) {
		int placeholders = 0;
		if (selection != null) {
			int limit = selection.length();
			for (int i = 0; i < limit; i++) {
				if (selection.charAt(i) == '?') {
					placeholders++;
				}
			}
		}

		return placeholders;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	private void initUriMatcher() {
		// All five paths share one authority; "#" matches only a numeric segment.
		URI_MATCHER.addURI("com.garrobex.cert.provider", "Certificates", URI_CERTIFICATE);
		URI_MATCHER.addURI("com.garrobex.cert.provider", "Certificates/#", URI_CERTIFICATE_ITEM);
		URI_MATCHER.addURI("com.garrobex.cert.provider", "Import", URI_CERTIFICATES_IMPORT);
		URI_MATCHER.addURI("com.garrobex.cert.provider", "Status", URI_STATUS);
		URI_MATCHER.addURI("com.garrobex.cert.provider", "Status/#", URI_STATUS_ITEM);
	}

	/**
	 * Saves an imported certificate. Rows with the same SHA-256 digest and email but another
	 * origin are deleted first. A FILE-origin match is reused, and its URI is returned without
	 * inserting; otherwise a new row is inserted.
	 */
	@Nullable
	private Uri saveCertificate(@NonNull X509Certificate cert, @NonNull ContentValues values) {
		fillCertificateValues(cert, values);
		removeStatusFields(values);

		// Delete the matching certificates of other origins before inserting
		final ArrayList<Long> deleteIDs = new ArrayList<>();
		long existingID = findExistingCertificateId(values, deleteIDs);
		for (int i = deleteIDs.size() - 1; i >= 0; i--) {
			deleteCertificateById(values, deleteIDs.get(i));
		}

		if (existingID >= 0) {
			final Uri uri = CertificatesContract.certificatesUri;
			return ContentUris.withAppendedId(uri, existingID);
		} else {
			return insertOrReplaceRow(TABLE_CERTIFICATE, CertificatesContract.certificatesUri, values,
					CertificatesContract.certificatesUri, false);
		}
	}

	/**
	 * Status keys move to their own values before the certificate is saved, so they end up only in
	 * the status row. The nested transactions of the helper calls join this outer one, and if
	 * nothing yields a URI the transaction is not marked successful and every write rolls back.
	 */
	@Nullable
	private Uri handleImport(@NonNull ContentValues cv) {
		Uri result = null;

		ContentValues statusValue = new ContentValues();
		moveKey("response_status", cv, statusValue);
		moveKey("cert_status", cv, statusValue);

		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();

			final X509Certificate cert = parseCertificate(cv);
			if (cert != null) {
				result = saveCertificate(cert, cv);
			}

			// When status fields are present the returned URI is the status row, linked to the
			// certificate through its id, or with no cert_id if no certificate was saved.
			if (statusValue.size() > 0) {
				String returnValue = null;
				if (result != null) {
					returnValue = result.getLastPathSegment();
				}

				result = insertStatus(statusValue, cv.getAsString(CERTIFICATES_EMAIL),
						returnValue);
			}

			if (result != null) {
				db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			result = null;
			AppLogger.debug(TAG, "insert failed %s", e);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Sets created_at to 0 on the cached SMCP certificate rows of the given emails.
	 *
	 * @param emails
	 */
	private void markCertificatesForSync(String[] emails) {
		if (emails != null && emails.length > 0) {
			final String where = buildInClause(emails.length);
			try {
				final ContentValues cv = new ContentValues();
				cv.put("created_at", 0);
				getContext().getContentResolver().update(CertificateColumns.CONTENT_URI, cv, where, emails);
			} catch (Exception e) {
				AppLogger.error(TAG, e, "failed to update certificate from SMCP");
			}
		}
	}

	/**
	 * Accepts the certificate as raw bytes or as a Base64 string. Any other type passes null bytes
	 * to decodeCertificate.
	 */
	@Nullable
	private static X509Certificate parseCertificate(@NonNull ContentValues cv) {
		Object certToParse = cv.get("certificate");
		byte[] certBytes = null;
		if (certToParse instanceof byte[]) {
			certBytes = (byte[]) certToParse;
		} else if (certToParse instanceof String) {
			certBytes = Base64.decode((String) certToParse, Base64.DEFAULT);
		}
		return CertificateUtils.decodeCertificate(certBytes);
	}

	/**
	 * Moves a key only if it exists, storing its value as a string in the destination.
	 */
	private static void moveKey(String key, ContentValues source, ContentValues destination) {
		if (source.containsKey(key)) {
			destination.put(key, source.getAsString(key));
			source.remove(key);
		}
	}

	private static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	private static long toEpochSeconds(@NonNull Date date) {
		return date.getTime() / 1000;
	}

	private void notifyChange(@Nullable Uri uri) {
		if (uri != null && getContext() != null) {
			ContentResolver resolver = getContext().getContentResolver();
			resolver.notifyChange(uri, null);
		}
	}

	/**
	 * Returns the non-null emails of the rows a delete will hit. An id takes precedence over the
	 * clause, and with neither the method returns null, so no SMCP rows are reset.
	 */
	@Nullable
	private ArrayList<String> getEmailsForDelete(@Nullable String id, String where, String[] otherArgs) {
		String[] projection = { CERTIFICATES_EMAIL };
		String[] selectionArgs = otherArgs;
		String selection = null;
		if (id != null) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		} else {
			if (where != null) {
				selection = where;
			}
		}
		Cursor cursor = null;
		ArrayList<String> emails = null;
		if (selection != null) {
			try {
				cursor = queryTable(TABLE_CERTIFICATE, projection, selection, selectionArgs, null, null);
				if (cursor != null) {
					int size = cursor.getCount();
					emails = new ArrayList<>(size);
					int columnIndex = cursor.getColumnIndex(CERTIFICATES_EMAIL);
					while (cursor.moveToNext()) {
						if (!cursor.isNull(columnIndex)) {
							emails.add(cursor.getString(columnIndex));
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return emails;
	}

	@NonNull
	private static String getCertificateDescription(@NonNull X509Certificate cert) {
		SslCertificate sslCert = new SslCertificate(cert);
		return sslCert.getIssuedTo().getCName();
	}

	/**
	 * Scans the rows with the same email (NOCASE collation) and compares their sha256 blobs, which
	 * hold the certificate digest despite the local name. A match of FILE origin sets the id to
	 * return, the last such match winning, and matches of any other origin are added to
	 * deleteList. The result is -1 when there is no digest, no cursor or no FILE match.
	 */
	private long findExistingCertificateId(@NonNull ContentValues cv, @NonNull ArrayList<Long> deleteList) {
		byte[] rawPublicKey = cv.getAsByteArray("sha256");

		if (rawPublicKey == null) {
			return -1L;
		}
		long ret = -1;
		final String rawEmail = cv.getAsString(CERTIFICATES_EMAIL);
		final String where = CERTIFICATES_EMAIL + "=?";
		final String[] whereArgs = { rawEmail };
		Cursor cursor = queryTable(TABLE_CERTIFICATE, new String[] { "_id",
				"sha256", "origin" }, where, whereArgs, null, null);
		try {
			if (cursor == null) {
				return -1L;
			}
			final int idColumn = cursor.getColumnIndex("_id");
			final int rawPublicKeyColumn = cursor.getColumnIndex("sha256");
			final int originColumn = cursor.getColumnIndex("origin");
			while (cursor.moveToNext()) {
				if (!cursor.isNull(rawPublicKeyColumn)) {
					if (Arrays.equals(rawPublicKey, cursor.getBlob(rawPublicKeyColumn))) {
						if (cursor.getInt(originColumn) == CertificateSource.FILE.getValue()) {
							ret = cursor.getLong(idColumn);
						} else {
							// Delete the matching certificates of any other origin.
							deleteList.add(cursor.getLong(idColumn));
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}
}
