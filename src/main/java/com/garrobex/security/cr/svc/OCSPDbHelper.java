/*
 * Caches certificate status records in an SQLite table, keyed by a Base64 SHA-1 digest of the
 * Java-serialized CertId. addCertStatusToDb computes that key through getCertIdHash and inserts
 * one row holding the status times and an exp_time in epoch seconds. getCertStatusFromDb
 * recomputes the same key and returns the stored fields as a CertStatus while exp_time is not
 * before the current second; otherwise it deletes the row and returns null. deleteAllExpiredRecord
 * purges rows by the same rule in one statement. deleteDb closes the helper and removes the
 * database file, which onCreate rebuilds on the next open.
 */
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

public class OCSPDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops every cached record.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "cr_status.db";

    private static final String CR_STATUS_TABLE_NAME = "cr_status";

    private static final String COLUMN_NAME_CERT_ID_HASH = "certid_hash";
    private static final String COLUMN_NAME_PRODUCED_AT = "producedAt";
    private static final String COLUMN_NAME_THIS_UPDATE = "thisUpdate";
    private static final String COLUMN_NAME_REVOCATION_TIME = "revoc_time";
    private static final String COLUMN_NAME_NEXT_UPDATE = "nextUpdate";
    private static final String COLUMN_NAME_STATUS = "status";
    private static final String COLUMN_NAME_EXP_TIME = "exp_time";

    /**
     * Positions within COLUMNS, which is used as the query projection. They must stay in the same
     * order as that array, or the cursor getters read the wrong fields.
     */
    private static final int COLUMN_NAME_CERT_ID_HASH_INDEX = 0;
    private static final int COLUMN_NAME_PRODUCED_AT_INDEX = 1;
    private static final int COLUMN_NAME_THIS_UPDATE_INDEX = 2;
    private static final int COLUMN_NAME_REVOCATION_TIME_INDEX = 3;
    private static final int COLUMN_NAME_NEXT_UPDATE_INDEX = 4;
    private static final int COLUMN_NAME_STATUS_INDEX = 5;
    private static final int COLUMN_NAME_EXP_TIME_INDEX = 6;

    private static final String[] COLUMNS = {COLUMN_NAME_CERT_ID_HASH,
            COLUMN_NAME_PRODUCED_AT, COLUMN_NAME_THIS_UPDATE,
            COLUMN_NAME_REVOCATION_TIME, COLUMN_NAME_NEXT_UPDATE,
            COLUMN_NAME_STATUS, COLUMN_NAME_EXP_TIME};

    /**
     * Selection that matches one row by its key; used by deleteRecordFromDb.
     */
    private static final String WHERE = COLUMN_NAME_CERT_ID_HASH + " =?";

    public static final String LOG_TAG = "certmgr:certRevSvc:OCSPDbHelper";

    /**
     * Kept so that deleteDb can delete the database file by name.
     */
    private  Context mCtx;

    public OCSPDbHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A failure here is only printed, so the helper can open without the table, and later
        // queries then throw.
        try {
            String REVOC_TABLE_CREATE = "CREATE TABLE " + CR_STATUS_TABLE_NAME + " ("
                    + COLUMN_NAME_CERT_ID_HASH + " TEXT PRIMARY KEY,"
                    + COLUMN_NAME_PRODUCED_AT + " INTEGER,"
                    + COLUMN_NAME_THIS_UPDATE + " INTEGER,"
                    + COLUMN_NAME_REVOCATION_TIME + " INTEGER,"
                    + COLUMN_NAME_NEXT_UPDATE + " INTEGER,"
                    + COLUMN_NAME_STATUS + " INTEGER,"
                    + COLUMN_NAME_EXP_TIME + " INTEGER);";
            db.execSQL(REVOC_TABLE_CREATE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drops and then recreates the table, so no data is carried from one version to the next.
        try {
            String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS "
                    + CR_STATUS_TABLE_NAME;
            db.execSQL(DROP_TABLE_IF_EXISTS);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        onCreate(db);
    }

    /**
     * This function is used to convert the CertId object to a Byte Array object
     * by serializing it as a SerializableCertId.
     * An IOException is printed and rethrown unchecked.
     * @return :Converted Byte Array Object
     */
    public byte[] convertObjectToByteArray(CertId certId) {

        // The key is derived from the serialized SerializableCertId. Any change to that class's
        // serialized form therefore changes every computed key, and existing rows stop matching
        // lookups.
        SerializableCertId iCertId = new SerializableCertId(certId.getHashAlgOid(), certId.getNameHash(), certId.getKeyHash(), certId.getSerial());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] byteArray;

        try {
            out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(iCertId);
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // rethrowUnchecked never returns. The throw only tells the compiler that this path
            // ends, and the original IOException propagates without being declared.
            throw rethrowUnchecked(e);
        } finally {
            //file close
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            //file close
            try {
                byteArrayOutputStream.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return byteArray;
    }

    /**
     * API to return the Base64 string of the SHA-1 hash of the certID
     * @return :certIdHash
     */
    public String getCertIdHash(CertId certId) {
        String certIdHash;
        MessageDigest md;
        try {
            // getInstance throws the checked NoSuchAlgorithmException; rethrowUnchecked lets it
            // escape without a throws clause.
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            throw rethrowUnchecked(e);
        }
        byte[] cBytes = null;
        try {
            cBytes = convertObjectToByteArray(certId);
            md.update(cBytes);
        } catch (Exception e) {
            // convertObjectToByteArray rethrows its IOException unchecked
            if (e instanceof NullPointerException || e instanceof IOException) {
                e.printStackTrace();
            }
            // Everything caught is rethrown. Precise rethrow lets this compile because the try
            // block declares no checked exceptions.
            throw e;
        }

        // The SHA-1 digest is 20 bytes, so the Base64 key is 28 characters plus the line break
        // that flags 0 appends. Lookups build the key by the same path, so stored and queried keys
        // match.
        byte[] digest = md.digest();
        certIdHash = convertToHex(digest);
        return certIdHash;
    }

    /**
     * Produces Base64 text, not hex. Flags 0 is Base64.DEFAULT, which ends the output with a line
     * break.
     */
    public String convertToHex(byte[] digest) {
        return ""
                + Base64.encodeToString(digest, 0, digest.length, 0);

    }

    /**
     * API to return the status of the Cert from DB
     * @return CertStatus object, or null if there is no record or it has expired
     * Deletes the expired record from DB
     */
    public synchronized CertStatus getCertStatusFromDb(CertId certId) {

        SQLiteDatabase db;
        try {
            // A writable handle is opened even for a read, because an expired row found here is
            // deleted through the same handle.
            db = this.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        CertStatus status = null;
        String hexString = null;
        try {
            hexString = getCertIdHash(certId);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        Log.d(LOG_TAG, "CertId HexString in getCertStatusFromDb = " + hexString);
        Cursor cursor;
        try {
            // certid_hash is the primary key, so the cursor holds at most one row and a single
            // moveToNext reaches it.
            cursor = db.query(CR_STATUS_TABLE_NAME, COLUMNS, COLUMN_NAME_CERT_ID_HASH
                        + "=?", new String[]{hexString}, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (cursor.moveToNext()) {

            Log.d(LOG_TAG, "Cursor moved to first record" + cursor.getCount());

            // Both sides are epoch seconds, and a row counts as expired only when exp_time is
            // strictly less than now. For example, exp_time 1000 is still returned at now 1000 but
            // is deleted at now 1001.
            long epochTimeInSeconds = (System.currentTimeMillis() / 1000);
            long dbExpTime = cursor.getLong(COLUMN_NAME_EXP_TIME_INDEX);

            Log.d(LOG_TAG, "currentTime = " + epochTimeInSeconds);
            Log.d(LOG_TAG, "dbExpTime = " + dbExpTime);
            if (cursor.getLong(COLUMN_NAME_EXP_TIME_INDEX) < epochTimeInSeconds) {
                // The delete reads the key back from the cursor's current row, so the cursor is
                // closed only after this call.
                int delRows = deleteRecordFromDb(db, cursor);
                if (delRows == 1)
                    Log.d(LOG_TAG, "Expired Record deleted successfully");
                else
                    Log.w(LOG_TAG, "No of Expired rows deleted is  = " + delRows);
                cursor.close();
            } else {
                // Only the five stored fields are copied. The CertId and any other CertStatus
                // fields stay as the CertStatus constructor leaves them.
                status = new CertStatus();
                try {
                    status.setProducedAt(cursor.getLong(COLUMN_NAME_PRODUCED_AT_INDEX));
                    status.setThisUpdate(cursor.getLong(COLUMN_NAME_THIS_UPDATE_INDEX));
                    status.setRevocationTime(cursor.getLong(COLUMN_NAME_REVOCATION_TIME_INDEX));
                    status.setNextUpdate(cursor.getLong(COLUMN_NAME_NEXT_UPDATE_INDEX));
                    status.setStatus(cursor.getInt(COLUMN_NAME_STATUS_INDEX));
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    throw e;
                }

                cursor.close();
            }
        } else {
            Log.d(LOG_TAG, "Query returns No records from database");
            cursor.close();
        }
        return status;
    }

    /**
     * This API is used to delete the record at the cursor from DB
     * @return no of rows deleted
     */
    private int deleteRecordFromDb(SQLiteDatabase db, Cursor cursor) {
        // Expected to delete exactly one row because the key is unique; the caller logs any other
        // count.
        return db.delete(CR_STATUS_TABLE_NAME, WHERE, new String[]{cursor.getString(COLUMN_NAME_CERT_ID_HASH_INDEX)});
    }
    /**
     * This API is used to delete all the expired records from the DB
     * This helps in maintaining a cleaner DB and prevent it from having too many records
     */
    public int deleteAllExpiredRecord(){
        SQLiteDatabase db = this.getWritableDatabase();

        // Applies the same strict less-than rule as getCertStatusFromDb to every row at once and
        // returns the number of rows removed.
        long currentTime = (System.currentTimeMillis() / 1000);
        return db.delete(CR_STATUS_TABLE_NAME, COLUMN_NAME_EXP_TIME + "<?",
                new String[]{String.valueOf(currentTime)});
    }

    /**
     * API to add the certstatus to the DB
     * certValidPeriod is stored as the exp_time [epoch in secs] of the record, which is used to
     * identify whether the record is expired henceforth
     * @return int addStatus [Success / Failure]
     */
    public int addCertStatusToDb(CertStatus certStatus,
            long certValidPeriod) {
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        }

        // The key must be computed exactly as in getCertStatusFromDb, from the CertId carried by
        // the status, or the later lookup will not find this row.
        CertId certId = certStatus.getCertId();

        String hashString = null;
        try {
            hashString = getCertIdHash(certId);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        if (hashString == null)
            return 600000;

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CERT_ID_HASH, hashString);
        values.put(COLUMN_NAME_PRODUCED_AT, certStatus.getProducedAt());
        values.put(COLUMN_NAME_THIS_UPDATE, certStatus.getThisUpdate());
        values.put(COLUMN_NAME_REVOCATION_TIME,
                certStatus.getRevocationTime());
        values.put(COLUMN_NAME_NEXT_UPDATE, certStatus.getNextUpdate());
        values.put(COLUMN_NAME_STATUS, certStatus.getStatus());
        // Stored as given with no offset added, so the caller must pass an absolute expiry in
        // epoch seconds rather than a duration. Expiry checks compare this value directly with the
        // current second.
        values.put(COLUMN_NAME_EXP_TIME, certValidPeriod);

        try {
            // insert returns -1 instead of throwing on a constraint failure. A second status for
            // the same CertId is therefore rejected here, and the existing row stays until it
            // expires or is deleted.
            if (db.insert(CR_STATUS_TABLE_NAME, null, values) == -1) {
                Log.e(LOG_TAG, "Error While Adding Status to DB");
                return 600002;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return 600002;
        }
        // Zero means one row was inserted; the non-zero values above mean it was not.
        return 0;
    }
    
    /**
     * API to delete the dB
     * 
     */
    public synchronized void deleteDb() {
        // Closing first releases the open handle before the file is removed. A later
        // getWritableDatabase recreates the file and the table through onCreate.
        close();
        if (mCtx.deleteDatabase(DATABASE_NAME)) {
            Log.d(LOG_TAG, "Deleted database success");
        } else {
            Log.e(LOG_TAG,
                    "Delete database fails.There may be no Db to Delete");
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        // Callers infer T as an unchecked type and need no throws clause.
        throw (T) thrown;
    }
}
