/*
 * Stores certificate exemptions in one SQLite table, one row per exemption holding an encoded
 * application group, its digest, scope, usage type, peer key, peer certificate ID and a serialized
 * validation result. Callers get a single shared instance through getInstance, insert rows, query
 * them by application scope with optional peer filters, update one row's validation result by Id,
 * and delete rows that a query returned. Queried rows come back as ExemptionRow objects with group
 * and validation result already decoded.
 */
package app.dalroro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.internal.InternalException;
import com.garrobex.security.trustmgr.internal.ValidationResultJsonCodec;

import java.util.ArrayList;
import java.util.List;

public class ExemptionDatabase extends SQLiteOpenHelper {

	/**
	 * Indexed by schema version: onCreate runs entries 1 through VERSION and onUpgrade runs those
	 * after the old version, so entry 0 is never executed and a new version needs its statement at
	 * the matching index.
	 */
	static final private String[] createStatements = {
			"", // no table for version 0
			"CREATE TABLE CertificateExemption ( " + "Id INTEGER PRIMARY KEY, " + "AppGroup TEXT NOT NULL, "
					+ "AppGroupId TEXT NOT NULL, " + "AppScope TEXT, " + "UsageType TEXT, " + "PeerName TEXT, "
					+ "PeerCertificateId TEXT NOT NULL, " + "ValidationResult TEXT NOT NULL"
					+ "  "
					+ ");" };

	static private final String databaseName = "CertificateExemption.db";

	/**
	 * Must equal the last index of createStatements, or onCreate and onUpgrade read past the
	 * array.
	 */
	static private final int VERSION = 1;
	static private ExemptionDatabase instance;

	/**
	 * Synchronized so concurrent first calls build only one helper; the Context from the first
	 * call is kept and later arguments are ignored.
	 */
	static public synchronized ExemptionDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ExemptionDatabase(context);
		}
		return instance;
	}

	private ExemptionDatabase(Context context) {
		super(context, databaseName, null, VERSION);
	}

	/**
	 * Deletes each row separately by Id, so an empty list does nothing and a missing Id is skipped
	 * because the deleted count is not checked.
	 */
	public void deleteRows(List<ExemptionRow> rows) {

		SQLiteDatabase db;

		db = getWritableDatabase();
		for (int i = 0; i < rows.size(); ++i) {
			db.delete("CertificateExemption", "Id = ?", new String[] { String.valueOf(rows.get(i).getId()) });
		}
	}

	public void insertRow(String appGroup, String appGroupId, String appScope, String usageType, String peerName,
			String peerCertificateId, String validationResult) throws CertificateExemptionManagerException {

		// Every value is required, including AppScope, UsageType and PeerName, which the schema
		// itself allows to be null.
		if (appGroup == null || appGroupId == null || appScope == null || usageType == null | peerName == null
				|| peerCertificateId == null || validationResult == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		SQLiteDatabase db = getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("AppGroup", appGroup);
		contentValues.put("AppGroupId", appGroupId);
		contentValues.put("AppScope", appScope);
		contentValues.put("UsageType", usageType);
		contentValues.put("PeerName", peerName);
		contentValues.put("PeerCertificateId", peerCertificateId);
		contentValues.put("ValidationResult", validationResult);

		// SQLiteDatabase.insert reports failure as -1 instead of throwing, so it is turned into
		// the checked exception here.
		long result = db.insert("CertificateExemption", null, contentValues);
		if (result == -1) {
			throw new CertificateExemptionManagerException("Failed to insert new certificate exemption row");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 1; i <= VERSION; ++i) {
			db.execSQL(createStatements[i]);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new UnsupportedOperationException("Downgrade from version " + oldVersion + " to " + newVersion
				+ " not permitted");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Starts at the first version after the installed one; upgrading from 1 to 1 makes
		// oldVersion 2, so no statement runs.
		++oldVersion;
		while (oldVersion <= newVersion) {
			db.execSQL(createStatements[oldVersion]);
			++oldVersion;
		}
	}

	class ExemptionRow {
		private long id;
		private ApplicationGroup group;
		private String groupId;
		private String usageType;
		private ValidationResult validationResult;

		/**
		 * ApplicationGroup logs and swallows its own parse failure, so a malformed AppGroup does
		 * not throw here; only an undecodable validation result does.
		 */
		public ExemptionRow(long id, String appGroup, String appGroupId, String usageType, String validationResult)
				throws CertificateExemptionManagerException {
			this.id = id;
			group = new ApplicationGroup(appGroup);
			this.groupId = appGroupId;
			this.usageType = usageType;
			try {
				this.validationResult = new ValidationResultJsonCodec().deserialize(validationResult);
			} catch (InternalException e) {
				throw new CertificateExemptionManagerException(
						"Fail to decode ValidationResult from [" + validationResult + "]", e);
			}
		}

		public ApplicationGroup getGroup() {
			return group;
		}

		public String getGroupId() {
			return groupId;
		}

		public long getId() {
			return id;
		}

		public ValidationResult getValidationResult() {
			return validationResult;
		}

		public String getUsageType() {
			return usageType;
		}
	}

	/**
	 * AppScope always filters; a null peerName matches every peer and a null or empty peerId every
	 * peer certificate. For ("s", null, "X") the clause becomes "AppScope = ? AND
	 * PeerCertificateId = ? " with args [s, X].
	 */
	List<ExemptionRow> queryRows(String appScope, String peerName, String peerId)
			throws CertificateExemptionManagerException {
		if (appScope == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		List<ExemptionRow> rows = new ArrayList<ExemptionRow>();
		SQLiteDatabase db;
		Cursor cursor;

		db = getReadableDatabase();

		String[] columns = { "Id", "AppGroup", "AppGroupId", "UsageType", "ValidationResult" };
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();

		where.append("AppScope = ? ");
		args.add(appScope);
		if (peerName != null) {
			where.append("AND PeerName = ? ");
			args.add(peerName);
		}
		if (peerId != null && peerId.length() > 0) {
			where.append("AND PeerCertificateId = ? ");
			args.add(peerId);
		}
		String[] argsArray = new String[args.size()];
		args.toArray(argsArray);

		// Ordered by Id ascending, so the lowest Id among the matches comes first.
		cursor = db.query("CertificateExemption", columns, where.toString(), argsArray, null, null, "Id ASC");
		try {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex("Id"));
					String group = cursor.getString(cursor.getColumnIndex("AppGroup"));
					String groupId = cursor.getString(cursor.getColumnIndex("AppGroupId"));
					String usageType = cursor.getString(cursor.getColumnIndex("UsageType"));
					String validationResult = cursor.getString(cursor.getColumnIndex("ValidationResult"));

					// One undecodable validation result aborts the whole query with an exception;
					// the finally block still closes the cursor.
					rows.add(new ExemptionRow(id, group, groupId, usageType, validationResult));
				} while (cursor.moveToNext());
			}
		} finally {
			// clean up
			cursor.close();
		}
		return rows;
	}

	public void updateValidationResult(long id, String validationResult) throws CertificateExemptionManagerException {

		SQLiteDatabase db;

		if (id < 0 || validationResult == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		db = getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("ValidationResult", validationResult);

		int result = db.update("CertificateExemption", contentValues, "Id = ?", new String[] { String.valueOf(id) });

		// An update by primary key touches at most one row, so any count other than 1 means the Id
		// does not exist.
		if (result != 1) {
			throw new CertificateExemptionManagerException("Failed to update certificate exemption in db");
		}
	}
}
