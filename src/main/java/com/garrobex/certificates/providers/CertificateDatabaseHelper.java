/*
 * Creates a version 1 database holding a Certificates table and a Status table, where each status
 * row may point to a certificate through cert_id. Foreign keys are enabled on every connection, so
 * deleting a certificate also deletes the status rows that reference it.
 */
package com.garrobex.certificates.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.garrobex.pimbase.database.PimDatabaseHelper;

class CertificateDatabaseHelper extends PimDatabaseHelper {
	CertificateDatabaseHelper(Context context) {
		// Opens or creates "Certificates.db" with no cursor factory at schema version 1.
		super(context, "Certificates.db", null, 1);
	}

	private void createCertificatesTable(@NonNull SQLiteDatabase db) {
		String sql = "CREATE TABLE Certificates"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " email TEXT COLLATE NOCASE,"
				+ " certificate BLOB,"
				+ " default2 INTEGER NOT NULL DEFAULT 0,"
				+ " description TEXT NOT NULL DEFAULT '',"
				+ " issued_date INTEGER,"
				+ " expiry_date INTEGER,"
				+ " sha256 BLOB,"
				+ " sha1 BLOB,"
				+ " md5 BLOB,"
				+ " issuer_and_serial_number BLOB,"
				+ " subject_key BLOB,"
				+ " origin INTEGER NOT NULL DEFAULT 0,"
				+ "timestamp INTEGER);";
		db.execSQL(sql);
	}

	private static void createStatusTable(@NonNull SQLiteDatabase db) {
		// The UNIQUE email column is what lets the provider's replace-based status insert keep a
		// single row per email.
		String sql = "CREATE TABLE Status"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " email TEXT COLLATE NOCASE UNIQUE,"
				+ " response_status INTEGER,"
				+ " cert_status INTEGER,"
				+ " cert_id INTEGER,"
				+ " timestamp INTEGER,"
				+ "FOREIGN KEY (cert_id) REFERENCES Certificates(_id) ON DELETE CASCADE);";
		db.execSQL(sql);
	}

	private void createTables(@NonNull SQLiteDatabase db) {
		createCertificatesTable(db);
		createStatusTable(db);
	}

	@Override
	public void onConfigure(@NonNull SQLiteDatabase db) {
		// SQLite leaves foreign keys off unless enabled per connection, and the ON DELETE CASCADE
		// on Status.cert_id needs them.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(@NonNull SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	protected void onDatabaseReset(@NonNull SQLiteDatabase db, int dbVersion) {
	}
}
