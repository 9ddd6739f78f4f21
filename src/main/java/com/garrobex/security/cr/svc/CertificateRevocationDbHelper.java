package com.garrobex.security.cr.svc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class manages the CRUD(Create Read Update Delete) operation on the database.
 *
 */
public class CertificateRevocationDbHelper extends SQLiteOpenHelper {
    /**
     * Records are keyed by a digest of the serialized CertId, and expiry times are whole seconds
     * since the epoch.
     */
    public static final String LOG_TAG = "certmgr:certRevSvc:CertificateRevocationDbHelper";
    private static final String DATABASE_NAME = "cr_status.db";
    /**
     * Raising this version runs onUpgrade, which drops every cached status rather than migrating
     * it.
     */
    private static final int DATABASE_VERSION = 1;
    // Database Table
    private static final String CR_STATUS_TABLE_NAME = "cr_status";
    // Database Column
    private static final String COLUMN_NAME_CERT_ID_HASH = "certid_hash";
    private static final String COLUMN_NAME_PRODUCED_AT = "producedAt";
    private static final String COLUMN_NAME_THIS_UPDATE = "thisUpdate";
    private static final String COLUMN_NAME_NEXT_UPDATE = "nextUpdate";
    private static final String COLUMN_NAME_STATUS = "status";
    private static final String COLUMN_NAME_REVOCATION_TIME = "revoc_time";
    private static final String COLUMN_NAME_EXP_TIME = "exp_time";

    /**
     * These indexes follow the order of COLUMNS, not the declaration order above: revoc_time is 3
     * and nextUpdate is 4. Both lists must change together.
     */
    private static final int COLUMN_NAME_CERT_ID_HASH_INDEX = 0;
    private static final int COLUMN_NAME_PRODUCED_AT_INDEX = 1;
    private static final int COLUMN_NAME_THIS_UPDATE_INDEX = 2;
    private static final int COLUMN_NAME_REVOCATION_TIME_INDEX = 3;
    private static final int COLUMN_NAME_NEXT_UPDATE_INDEX = 4;
    private static final int COLUMN_NAME_STATUS_INDEX = 5;
    private static final int COLUMN_NAME_EXP_TIME_INDEX = 6;

    private static final String WHERE = COLUMN_NAME_CERT_ID_HASH + " =?";
    private static final String[] COLUMNS = {COLUMN_NAME_CERT_ID_HASH, COLUMN_NAME_PRODUCED_AT, COLUMN_NAME_THIS_UPDATE, COLUMN_NAME_REVOCATION_TIME, COLUMN_NAME_NEXT_UPDATE, COLUMN_NAME_STATUS, COLUMN_NAME_EXP_TIME};
    private Context mCtx = null;

    /**
     * The constructor.
     *
     * @param context The application context.
     */
    public CertificateRevocationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The certid_hash primary key allows one row per CertId. A creation failure is only
            // printed, so later queries would fail on a missing table.
            db.execSQL("CREATE TABLE " + CR_STATUS_TABLE_NAME + " (" + COLUMN_NAME_CERT_ID_HASH + " TEXT PRIMARY KEY," + COLUMN_NAME_PRODUCED_AT + " INTEGER," + COLUMN_NAME_THIS_UPDATE + " INTEGER," + COLUMN_NAME_REVOCATION_TIME + " INTEGER," + COLUMN_NAME_NEXT_UPDATE + " INTEGER," + COLUMN_NAME_STATUS + " INTEGER," + COLUMN_NAME_EXP_TIME + " INTEGER" + ");");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Log the version upgrade.

        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        try {
            // The simplest case is to drop the old table and create a new one.
            // destroy all old data.
            db.execSQL("DROP TABLE IF EXISTS " + CR_STATUS_TABLE_NAME);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Create a new one.
        onCreate(db);
    }

    /**
     * Method to delete the entire certificate revocation data base.
     */
    public void deleteDb() {
        // Closes the open handle before the file is removed, so later calls to getWritableDatabase
        // open a fresh, empty database.
        close();
        if (mCtx.deleteDatabase(DATABASE_NAME)) {
            Log.d(LOG_TAG, "Deleted database success");
        } else {
            Log.e(LOG_TAG, "Delete database fails.There may be no Db to Delete");
        }
    }

    /**
     * Method to add the given certificates status and cert Identifier hash to the database
     *
     * @param cStatus the certificate status to store, keyed by the hash of its CertId
     * @param expirationTime expiration time of the record, in seconds
     * @return status code of the operation
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */

    public int addCertStatusToDb(CertStatus cStatus, long expirationTime) throws IOException, NoSuchAlgorithmException {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        }
        CertId certId = cStatus.getCertId();
        // Hashing can throw, so callers must handle IOException and NoSuchAlgorithmException as
        // well as the status codes.
        String certIdHashString = "";
        try {
            certIdHashString = getCertIdHash(certId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (certIdHashString == null) {
            // No hash could be computed for the CertId
            return 600000;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CERT_ID_HASH, certIdHashString);
        values.put(COLUMN_NAME_PRODUCED_AT, cStatus.getProducedAt());
        values.put(COLUMN_NAME_THIS_UPDATE, cStatus.getThisUpdate());
        values.put(COLUMN_NAME_REVOCATION_TIME, cStatus.getRevocationTime());
        values.put(COLUMN_NAME_NEXT_UPDATE, cStatus.getNextUpdate());
        values.put(COLUMN_NAME_STATUS, cStatus.getStatus());
        // expirationTime must be in seconds to compare with currentTimeMillis() / 1000 on read.
        // For example, a status valid for one hour from 1700000000 s is stored as 1700003600.
        values.put(COLUMN_NAME_EXP_TIME, expirationTime);
        try {
            // insert() reports a constraint failure as -1 and does not throw. A second status for
            // the same CertId is rejected, the existing row stays, and 600002 is returned.
            if (db.insert(CR_STATUS_TABLE_NAME, null, values) == -1) {
                Log.e(LOG_TAG, "Error While Adding Status to DB");
            } else {
                return 0;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Insert failed
        return 600002;
    }

    /**
     * Method to retrieve the certificate status from the database using the hash of a given certificate id
     *
     * @param certId CertId of the certificate to be retrieved
     * @return CertStatus object corresponding to the given cert id
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public CertStatus getCertStatusFromDb(CertId certId) throws IOException, NoSuchAlgorithmException {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        CertStatus certStatus = null;
        String certIdHashString = "";
        try {
            certIdHashString = getCertIdHash(certId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        Log.d(LOG_TAG, "CertId HexString in getCertStatusFromDb = " + certIdHashString);
        Cursor cursor = null;
        //  Build the query to the object.
        try {
            // Only the first match is read, and the primary key allows at most one.
            cursor = db.query(CR_STATUS_TABLE_NAME, COLUMNS, COLUMN_NAME_CERT_ID_HASH + "=?", new String[]{certIdHashString}, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (cursor.moveToNext()) {
            Log.d(LOG_TAG, "Cursor moved to first record" + cursor.getCount());
            // Converts to seconds. For example, 1700000000500 ms becomes 1700000000, which is
            // compared with exp_time.
            final long currentTime = System.currentTimeMillis() / 1000;
            final long dbExpTime = cursor.getLong(COLUMN_NAME_EXP_TIME_INDEX);
            Log.d(LOG_TAG, "currentTime = " + currentTime);
            Log.d(LOG_TAG, "dbExpTime = " + dbExpTime);
            // An expired row is removed on read and reported as absent, the same as a miss. The
            // caller cannot tell the two cases apart.
            if (cursor.getLong(COLUMN_NAME_EXP_TIME_INDEX) < currentTime) {
                int numOfRowsDeleted = deleteRecordFromDb(db, cursor);
                if (numOfRowsDeleted == 1) {
                    Log.d(LOG_TAG, "Expired Record deleted successfully");
                } else {
                    Log.w(LOG_TAG, "No of Expired rows deleted is  = " + numOfRowsDeleted);
                }
                cursor.close();
                return null;
            }
            certStatus = new CertStatus();
            try {
                certStatus.setProducedAt(cursor.getLong(COLUMN_NAME_PRODUCED_AT_INDEX));
                certStatus.setThisUpdate(cursor.getLong(COLUMN_NAME_THIS_UPDATE_INDEX));
                certStatus.setRevocationTime(cursor.getLong(COLUMN_NAME_REVOCATION_TIME_INDEX));
                certStatus.setNextUpdate(cursor.getLong(COLUMN_NAME_NEXT_UPDATE_INDEX));
                certStatus.setStatus(cursor.getInt(COLUMN_NAME_STATUS_INDEX));
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                throw e;
            }
            cursor.close();
        } else {
            Log.d(LOG_TAG, "Query returns No records from database");
            cursor.close();
        }
        // Returns null when no row exists or when the row has expired. The CertId is not set on
        // the returned status.
        return certStatus;
    }

    /**
     * Deletes the record the cursor points at.
     *
     * @param db the database to delete from
     * @param cursor cursor positioned on the record
     * @return number of deleted rows
     */
    private int deleteRecordFromDb(SQLiteDatabase db, Cursor cursor) {
        final String certIdHash = cursor.getString(COLUMN_NAME_CERT_ID_HASH_INDEX);
        // Deletes by the row's own certid_hash, so only the record under the cursor is removed.
        return db.delete(CR_STATUS_TABLE_NAME, WHERE, new String[]{certIdHash});
    }

    public int deleteAllExpiredRecord() {
        // Get writable db.
        SQLiteDatabase db = this.getWritableDatabase();
        final long currentTime = System.currentTimeMillis() / 1000;
        // Uses the same seconds clock as getCertStatusFromDb. Rows whose exp_time equals the
        // current second are kept.
        return db.delete(CR_STATUS_TABLE_NAME, COLUMN_NAME_EXP_TIME + "<?", new String[]{String.valueOf(currentTime)});
    }

    /**
     * Method to convert the given CertId object to String hash
     *
     * @param cId CertId object to be hashed to string
     * @return the hashed string
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public String getCertIdHash(CertId cId) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        }
        try {
            // The digest covers the Java serialization of SerializableCertId. Any change to that
            // class's serialized form changes every key, and rows stored earlier can no longer be
            // found.
            md.update(convertObjectToByteArray(cId));

        } catch (NullPointerException  | IOException e) {
            e.printStackTrace();
            throw e;
        }
        byte[] digested = md.digest();
        return convertToHex(digested);
    }

    public byte[] convertObjectToByteArray(CertId cId)
            throws IOException {
        final SerializableCertId sCertId = new SerializableCertId(cId.getHashAlgOid(), cId.getNameHash(), cId.getKeyHash(), cId.getSerial());
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            // The stream header and class descriptor are part of the bytes that get hashed, not
            // just the four CertId fields.
            out = new ObjectOutputStream(bos);
            out.writeObject(sCertId);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            try {
                bos.close();
            } catch (IOException e) {
            }
        }
    }


    /*Method to convert a byte array to a Base64 String */
    public String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        // Base64.DEFAULT appends a line break. Stored keys and lookup keys both come through here,
        // so they still match, but they must keep using the same flags.
        buf.append(Base64.encodeToString(data, 0, data.length, Base64.DEFAULT));
        return buf.toString();
    }

}
