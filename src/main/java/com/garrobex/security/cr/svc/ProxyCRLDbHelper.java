package com.garrobex.security.cr.svc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Provides SQLite operations to operate on the Certificate Status table records in the CertId 
 * database.
 */
public class ProxyCRLDbHelper extends SQLiteOpenHelper {
    
    /**
     * Tag string to be used to log error messages.
     */
    private static final String LOG_TAG                 = "certmgr:certRevSvc:ProxyCRLDbHelper";

    /**
     * Database name.
     */
    private static final String DATABASE_NAME           = "cr_status.proxy_crl.db";

    /**
     * Databse version.
     */
    private static final int DATABASE_VERSION           = 1;
    
    /**
     * Certificate status table name.
     */
    private static final String CR_STATUS_TABLE_NAME    = "cr_status";
    
    /**
     * CertId column name.
     */
    private static final String COLUMN_NAME_CERT_ID_HASH = "certid_hash";

    /**
     * CertId column index.
     */
    private static final int COLUMN_NAME_CERT_ID_HASH_INDEX = 0;

    /**
     * Certificate serial number column name.
     */
    private static final String COLUMN_NAME_SERIAL_NUMBER = "serial_number";

    /**
     * Certificate serial number column index.
     */
    private static final int COLUMN_NAME_SERIAL_NUMBER_INDEX = 1;

    /**
     * Certificate status column name.
     */
    private static final String COLUMN_NAME_STATUS_STRING  = "status_String";
    /**
     * Each *_INDEX constant must equal its column's position in COLUMNS, because cursor reads in
     * getCertStatusFromDb use these positions, not names.
     */
    private static final int COLUMN_NAME_STATUS_STRING_INDEX = 2;
    
    /**
     * Status period column name.
     */
    private static final String COLUMN_NAME_STATUS_PERIOD  = "status_period";
    private static final int COLUMN_NAME_STATUS_PERIOD_INDEX = 3;
    
    /**
     * Error code column name.
     */
    private static final String COLUMN_NAME_ERROR_CODE     = "error_code";
    private static final int COLUMN_NAME_ERROR_CODE_INDEX = 4;
    
    /**
     * Error string column name.
     */
    private static final String COLUMN_NAME_ERROR_STRING    = "error_string";
    private static final int COLUMN_NAME_ERROR_STRING_INDEX = 5;

    /**
     * Expiration time column name.
     */
    private static final String COLUMN_NAME_EXP_TIME = "exp_time";
    private static final int COLUMN_NAME_EXP_TIME_INDEX = 6;
    
    /**
     * Table column names.
     */
    private static final String[] COLUMNS = {COLUMN_NAME_CERT_ID_HASH, COLUMN_NAME_SERIAL_NUMBER,
                                             COLUMN_NAME_STATUS_STRING, COLUMN_NAME_STATUS_PERIOD,
                                             COLUMN_NAME_ERROR_CODE, COLUMN_NAME_ERROR_STRING,
                                             COLUMN_NAME_EXP_TIME};
    
    /**
     * Selection clause on the primary key column of the certificate status table.
     */
    private static final String WHERE = COLUMN_NAME_CERT_ID_HASH + " =?";
    

    /**
     * Context to be used to delete the database.
     */
    private Context mCtx;

    /**
     * Creates the helper for the certificate status database.
     * 
     * @param ctx the context used to open and delete the database.
     */
    public ProxyCRLDbHelper(Context ctx) {
        // No cursor factory is given. Raising DATABASE_VERSION makes onUpgrade run, which drops
        // every stored record.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = ctx;
    }
    
    /**
     * Method to calculate the expiry time of the record in insertion time. Expiration time applies 
     * only to the records containing good certificate status.
     * 
     * @param certStatus contains the certificate status information returned from certificate 
     *                   status service.
     *  
     * @return the expiration time in seconds from Jan 01 1970, or -1 if none applies.
     */
    private long calculateExpTime(final ProxyCRLCertStatus certStatus) {
        // -1 marks a record that never expires. The read path treats any value of 0 or less as "no
        // expiry".
        long expTime = -1;
        // Seconds since the epoch. getCertStatusFromDb compares against the same unit.
        long currentTime = System.currentTimeMillis() / 1000;

        int statusCode = certStatus.getStatus();
        int statusPeriod = certStatus.getStatusPeriod();
        
        /**
         * Expiration time applies only to good certs (status 0).
         */
        if ((0 == statusCode) && (statusPeriod > 0)) {
            // statusPeriod is added as seconds. For example, now = 1,000,000 and statusPeriod =
            // 3600 gives expTime = 1,003,600. A lookup after that deletes the row and returns
            // null.
            expTime = currentTime + statusPeriod;
        }

        Log.d(LOG_TAG, "calculateExpTime certId = " + certStatus.getCertId()
                + ", statusString = " + certStatus.getStatusString() + ", statusPeriod = "
                + statusPeriod + ", expTime = " + expTime);

        return expTime;
    }

    /**
     * Method that is called to add the input certificate status record to the database.
     * 
     * @param certStatus contains the specific certificate status field values to be
     *                        saved in the database.
     *
     * @return 0 for success, 600002 for database write failure.
     *  
     * @throws SQLiteException if the database cannot be opened for writing.
     */
    public synchronized int addCertStatusToDb(final ProxyCRLCertStatus certStatus) throws SQLiteException {
        int jniRet = 0;
        long rowId = -1;

        SQLiteDatabase db = null;

        try {
            // An open failure is rethrown to the caller rather than mapped to the 600002 return
            // code.
            db = getWritableDatabase();
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
            throw sqlE;
        }

        Log.d(LOG_TAG, "addCertStatusToDb(), certId = " + certStatus.getCertId());

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CERT_ID_HASH, certStatus.getCertId());
        values.put(COLUMN_NAME_SERIAL_NUMBER, certStatus.getSerialNumber());
        values.put(COLUMN_NAME_STATUS_STRING, certStatus.getStatusString());
        values.put(COLUMN_NAME_STATUS_PERIOD, certStatus.getStatusPeriod());
        values.put(COLUMN_NAME_ERROR_CODE, certStatus.getErrorCode());
        values.put(COLUMN_NAME_ERROR_STRING, certStatus.getErrorString());

        long expTime = calculateExpTime(certStatus);
        values.put(COLUMN_NAME_EXP_TIME, expTime);

        try {
            // certid_hash is the primary key, and insert() returns -1 on a constraint conflict
            // instead of replacing the row. A second add for the same certId therefore returns
            // 600002 and leaves the old row in place.
            rowId = db.insert(CR_STATUS_TABLE_NAME, null /* nullColumnHack */, values);
            if (rowId == -1) {
                jniRet = 600002;

                Log.e(LOG_TAG, "Failed to add record for certId = " + certStatus.getCertId());
            }
        } catch (SQLiteException sqlE) {
            // Both the -1 return and a thrown SQLiteException map to the same 600002 code.
            jniRet = 600002;

            sqlE.printStackTrace();
        }

        return jniRet;
    }
    
    /**
     * Count number of records in the table and return the value.
     * 
     * @return number of records from the table in the database.
     */
    public synchronized int countFromDb() {
        SQLiteDatabase db = getReadableDatabase();

        // The count comes from reading every row. The cursor is closed before returning so it does
        // not stay open.
        Cursor c = db.rawQuery("SELECT * FROM " + CR_STATUS_TABLE_NAME, null);
        int count = c.getCount();
        c.close();

        return count;
    }
    
    /**
     * Delete the entire database and close the connection.
     */
    public synchronized void deleteDb() {
    	// The helper's connection is closed before the file is removed. The next
    	// getWritableDatabase() then creates a fresh database through onCreate.
    	close();
    	
    	if (mCtx.deleteDatabase(DATABASE_NAME) == true) {
    	    Log.d(LOG_TAG, "Deleted database success");
    	} else {
    	    Log.e(LOG_TAG, "Delete database failed. There may be not "
                + " be a database to delete.");
        }
    }
    
    /**
     * Method that is called to query the database to get the status information for the input
     * certificate id. If the certId record was not found or has expired, then return null.
     *  
     * @param certId the certificate ID.
     *  
     * @return a Status object.
     */
    public synchronized ProxyCRLCertStatus getCertStatusFromDb(final String certId) {
        ProxyCRLCertStatus certStatus = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            // Opened writable, not readable, because this lookup may delete expired or error rows.
            db = getWritableDatabase();
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
            throw sqlE;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        
        Log.d(LOG_TAG, "getCertStatusFromDb(), certId = " + certId);
        
        // Get Records based on selection criteria
        try {
            // certid_hash is the primary key, so at most one row can match.
            cursor = db.query(CR_STATUS_TABLE_NAME, // a. table
                              COLUMNS, // b. column names
                              WHERE, // c. selections (the actual where clause)
                              new String[] { certId }, // d. selection args (replaces ?)
                              null, // e. group by
                              null, // f. having
                              null); // g. order by
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
            throw sqlE;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        /**
         * Get first record from the returned cursor, if any.
         */
        if (!cursor.moveToNext()) {
            Log.d(LOG_TAG, "Query failed to return any records from database");
            cursor.close();
            // Returns null when no row exists for certId.
            return certStatus;
        }

        /**
         * Are cert status records expired?
         */
        long currentTime = System.currentTimeMillis() / 1000;
        long dbExpTime = cursor.getLong(COLUMN_NAME_EXP_TIME_INDEX);

        Log.d(LOG_TAG, "currentTime = " + currentTime
                + ", dbExpTime = " + dbExpTime);

        // Only positive expiry times are checked, so rows stored with -1 never expire here. A row
        // whose exp_time equals the current second is still returned. An expired row is deleted
        // and null is returned.
        if (dbExpTime > 0 && dbExpTime < currentTime) {
            int numDeleted = deleteRecordFromDb(db, cursor);
            Log.w(LOG_TAG, "Deleted " + numDeleted + " expired record(s)");
            cursor.close();
            return certStatus;
        }

        // The row is copied out before the error check below. A row deleted there is still
        // returned to this caller, and the next lookup for the same certId finds nothing.
        certStatus = new ProxyCRLCertStatus();
        try {
            /**
             * Retrieve the results.
             */
            certStatus.setCertId(cursor.getString(COLUMN_NAME_CERT_ID_HASH_INDEX));
            certStatus.setSerialNumber(cursor.getString(COLUMN_NAME_SERIAL_NUMBER_INDEX));
            certStatus.setStatusString(cursor.getString(COLUMN_NAME_STATUS_STRING_INDEX));
            certStatus.setStatusPeriod(cursor.getInt(COLUMN_NAME_STATUS_PERIOD_INDEX));
            certStatus.setErrorCode(cursor.getInt(COLUMN_NAME_ERROR_CODE_INDEX));
            certStatus.setErrorString(cursor.getString(COLUMN_NAME_ERROR_STRING_INDEX));
            Log.d(LOG_TAG, "statusString = " + certStatus.getStatusString());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        /**
         * Delete error records. Only status 0 (GOOD) and 1 (REVOKED) are kept.
         */
        int errCode = certStatus.getErrorCode();

        // Deletes rows that carry an error code, or a status other than 0 or 1. The cursor must
        // still be on the row here, because deleteRecordFromDb reads the key from it.
        if ((errCode != 0) || ((certStatus.getStatus() != 0) && (certStatus.getStatus() != 1))) {
            int numDeleted = deleteRecordFromDb(db, cursor);
            Log.w(LOG_TAG, "Deleted " + numDeleted + " error record(s)");
        }
        // Closed only after any delete, since deleteRecordFromDb reads from this cursor.
        cursor.close();

        return certStatus;
    }

    /**
     * Helper method that deletes the record pointed by the input cursor.
     * 
     * @param db the database object.
     * 
     * @param cursor the cursor for the target record. 
     *
     * @return number of deleted records.
     */
    private synchronized int deleteRecordFromDb(final SQLiteDatabase db, final Cursor cursor) {
        // The key is read from the cursor's current row, so the cursor must be positioned on a
        // row. Because the key is the primary key, at most one row is removed.
        String certId = cursor.getString(COLUMN_NAME_CERT_ID_HASH_INDEX);

        return db.delete(CR_STATUS_TABLE_NAME, WHERE, new String[] { certId });
    }

    /**
     * Method when overriding, is called immediately after the database is created to define the 
     * database. The cert ID is primary key in the table.
     *  
     * @param db database object used to access tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) throws SQLiteException {
        // The column types here must match the cursor getters: TEXT for getString and INTEGER for
        // getInt/getLong.
        String CREATE_CR_STATUS_TABLE = "CREATE TABLE " + CR_STATUS_TABLE_NAME + " ("
                        + COLUMN_NAME_CERT_ID_HASH + " TEXT PRIMARY KEY,"
                        + COLUMN_NAME_SERIAL_NUMBER + " TEXT,"
                        + COLUMN_NAME_STATUS_STRING + " TEXT,"
                        + COLUMN_NAME_STATUS_PERIOD + " INTEGER,"
                        + COLUMN_NAME_ERROR_CODE + " INTEGER,"
                        + COLUMN_NAME_ERROR_STRING + " TEXT,"
                        + COLUMN_NAME_EXP_TIME + " INTEGER"
                        + ");";

        try {
            // A failure here is only printed; it is not rethrown to the caller.
            db.execSQL(CREATE_CR_STATUS_TABLE);
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
        }
    }
    
    /**
     * Method when overriding, is called when database needs to be upgraded.
     *  
     * @param db database object used to access tables.
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLiteException {
    	Log.w(LOG_TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        /**
         *  Drop older table if exists
         */
        try {
            // Any version change discards all stored statuses; only an empty, newly created table
            // remains.
            db.execSQL("DROP TABLE IF EXISTS " + CR_STATUS_TABLE_NAME);
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
        }
        
        /**
         * Create tables again
         */
        onCreate(db);
    }
}
