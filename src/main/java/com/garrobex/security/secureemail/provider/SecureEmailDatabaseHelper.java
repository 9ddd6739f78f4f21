/*
 * Creates and migrates the SQLite database behind the secure email provider at schema version 8.
 * onCreate builds eight tables through createTable, which runs the CREATE statement and then seeds
 * sqlite_sequence so each table's AUTOINCREMENT ids start from its own thousand-based value. The
 * upgradeToVersionN methods each move an existing database one version forward by adding a column,
 * rewriting stored encoding codes or creating the drafts table.
 */
package com.garrobex.security.secureemail.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import common.AppLogger;

import com.garrobex.pimbase.database.PimDatabaseHelper;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;

public class SecureEmailDatabaseHelper extends PimDatabaseHelper {
    private final Context context;

    SecureEmailDatabaseHelper(Context context, String name) {
        // 8 is the schema version handed to the base helper and matches the highest
        // upgradeToVersion step.
        super(context, name, null, 8);
        this.context = context;
    }

    private static void createDecodedInfoTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("message_id INTEGER NOT NULL,");
        sb.append("account_id INTEGER NOT NULL, ");
        sb.append("encoding INTEGER NOT NULL, ");
        sb.append("decode_error INTEGER, ");
        sb.append("decode_error_description TEXT, ");
        sb.append("compression_alg INTEGER, ");
        sb.append("signature_alg INTEGER, ");
        sb.append("hash_alg INTEGER, ");
        sb.append("content_cipher INTEGER,");
        sb.append("key_exchange_alg INTEGER,");
        sb.append("signature_status INTEGER,");
        sb.append("chain_status INTEGER,");
        sb.append("certificate_status INTEGER,");
        sb.append("certificate_details_status INTEGER,");
        sb.append("certificate_chain_files TEXT,");
        sb.append("signing_cert_file_name TEXT,");
        sb.append("signed_by TEXT,");
        sb.append("raw_certificate_data BLOB, ");
        // ON CONFLICT ABORT makes a second row for the same account_id and message_id fail instead
        // of replacing the first.
        sb.append("UNIQUE ( account_id, message_id) ON CONFLICT ABORT ");
        sb.append(");");

        // SQLite gives the next AUTOINCREMENT row one more than the stored sequence, so the first
        // DecodedInfo id is 1001.
        createTable(database, "DecodedInfo", sb.toString(), "1000");
    }

    private static void createAttachmentTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("message_id INTEGER NOT NULL,");
        sb.append("account_id INTEGER NOT NULL, ");
        sb.append("entity_uri TEXT, ");
        sb.append("mime_type TEXT NOT NULL, ");
        sb.append("name TEXT NOT NULL, ");
        sb.append("uri TEXT, ");
        sb.append("cached_file TEXT, ");
        sb.append("size INTEGER, ");
        sb.append("downloaded_size INTEGER, ");
        sb.append("state INTEGER,");
        sb.append("sync2 TEXT,");
        sb.append("flags INTEGER");
        sb.append(");");

        createTable(database, "SecureMessageAttachment", sb.toString(), "2000");
    }

    private static void createBodyTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("message_id INTEGER NOT NULL,");
        sb.append("account_id INTEGER NOT NULL, ");
        sb.append("entity_uri TEXT, ");
        sb.append("mime_type TEXT, ");
        sb.append("type INTEGER NOT NULL,");
        sb.append("path TEXT, ");
        sb.append("state INTEGER,");
        sb.append("data BLOB, ");
        sb.append("message_body_uri TEXT,");
        // The default lets inserts that omit timestamp still satisfy NOT NULL.
        sb.append("timestamp INTEGER NOT NULL DEFAULT 0");
        sb.append(");");

        createTable(database, "SecureMessageBody", sb.toString(), "3000");
    }

    private static void createSettingsTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("account_id INTEGER NOT NULL,");
        sb.append("default_encoding INTEGER, ");
        sb.append("suggest_default_encoding INTEGER, ");
        sb.append("smime_enabled INTEGER,");
        sb.append("smime_send_clear_sign INTEGER, ");
        sb.append("smime_warn_key_problems INTEGER,");
        sb.append("smime_signing_key TEXT, ");
        sb.append("smime_encryption_key TEXT, ");
        sb.append("user_selected_hash_algorithm INTEGER");
        sb.append(");");

        createTable(database, "SecureEmailSettings", sb.toString(), "4000");
    }

    private static void createEncodedInfoTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("message_id INTEGER NOT NULL, ");
        sb.append("account_id INTEGER NOT NULL, ");
        sb.append("message_type INTEGER, ");
        sb.append("content_type TEXT, ");
        sb.append("mime_uri TEXT, ");
        sb.append("p7_attachment_id TEXT ");
        sb.append(");");

        createTable(database, "SecureMessageEncodedInfo", sb.toString(), "5000");
    }

    private static void createReceivedTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("account_id INTEGER NOT NULL,");
        sb.append("message_id INTEGER NOT NULL,");
        sb.append("message_type INTEGER NOT NULL");
        sb.append(");");

        createTable(database, "SecureEmailReceivedMessages", sb.toString(), "7000");
    }

    private static void createDraftTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("account_id INTEGER NOT NULL,");
        sb.append("message_id INTEGER NOT NULL,");
        sb.append("message_encoding INTEGER NOT NULL");
        sb.append(");");

        createTable(database, "SecureEmailDraftMessages", sb.toString(), "8000");
    }

    private static void createCertificatesTable(Context context, SQLiteDatabase database) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // Two addresses differing only in letter case cannot both be stored.
        sb.append("email TEXT NOT NULL UNIQUE COLLATE NOCASE,");
        sb.append("status INTEGER NOT NULL, ");
        sb.append("created_at INTEGER NOT NULL,");
        sb.append("certificates TEXT");
        sb.append(");");

        createTable(database, "SecureEmailCertificates", sb.toString(), "6000");
    }

    /**
     * Every caller passes a literal table name and start value, which are spliced straight into
     * both statements. CREATE TABLE fails if the table already exists, so each table may be
     * created only once.
     */
    private static void createTable(SQLiteDatabase database, String tableName, String tableSchema, String autoIncrementStart) {
        executeSql(database, "CREATE TABLE " + tableName + tableSchema);
        // sqlite_sequence exists once any AUTOINCREMENT table has been created, which the CREATE
        // above ensures; the inserted row sets the counter so the first id is start plus one.
        executeSql(database, "INSERT INTO sqlite_sequence VALUES('" + tableName + "', " + autoIncrementStart + ");");
    }

    private static void executeSql(SQLiteDatabase database, String sql) {
        database.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.info("SecureEmail", "Creating SecureMessageCP database");
        createDecodedInfoTable(context, db);
        createAttachmentTable(context, db);
        createBodyTable(context, db);
        createSettingsTable(context, db);
        createEncodedInfoTable(context, db);
        createCertificatesTable(context, db);
        createReceivedTable(context, db);
        createDraftTable(context, db);
    }

    @Override
    protected void onDatabaseReset(SQLiteDatabase db, int reason) {
    }

    private void upgradeToVersion2(SQLiteDatabase db) {
        // Existing rows get NULL for the new column, matching its nullable definition in
        // createDecodedInfoTable.
        db.execSQL("ALTER TABLE DecodedInfo ADD COLUMN raw_certificate_data BLOB;");
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE SecureMessageAttachment ADD COLUMN sync2 TEXT;");
    }

    /**
     * Rewrites stored DecodedInfo encoding codes from EncodingAction values to the corresponding
     * Encoding values, one UPDATE per action.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        updateEncoding(db, EncodingAction.SIGN, Encoding.SMIME_SIGN);
        updateEncoding(db, EncodingAction.ENCRYPT, Encoding.SMIME_ENCRYPT);
        updateEncoding(db, EncodingAction.SIGN_ENCRYPT, Encoding.SMIME_SIGN_ENCRYPT);
    }

    /**
     * Both codes are numeric values spliced into the SQL; rows whose encoding matches no old
     * action are left untouched.
     */
    private void updateEncoding(SQLiteDatabase database, EncodingAction oldEncoding, Encoding newEncoding) {
        executeSql(database, "UPDATE DecodedInfo"
                + " SET encoding=" + newEncoding.value()
                + " WHERE encoding=" + oldEncoding.value() + ";");
    }

    private void upgradeToVersion5(SQLiteDatabase db) {
        // SQLite only accepts an added NOT NULL column with a non-null default; existing bodies
        // get timestamp 0.
        db.execSQL("ALTER TABLE SecureMessageBody ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeToVersion6(SQLiteDatabase db) {
        // Reuses the create path, so the drafts table also gets its 8000 id start.
        createDraftTable(context, db);
    }

    private void upgradeToVersion7(SQLiteDatabase db) {
        // Rows present before this step receive 0 for certificate_details_status.
        db.execSQL("ALTER TABLE DecodedInfo ADD COLUMN certificate_details_status INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeToVersion8(SQLiteDatabase db) {
        // Existing settings rows receive hash algorithm code 3 as their user selection.
        db.execSQL("ALTER TABLE SecureEmailSettings ADD COLUMN user_selected_hash_algorithm INTEGER NOT NULL DEFAULT 3;");
    }
}
