package app.kerberos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Class to manage creation and access of the auth token permission database.
 */
public class KerberosPermissionDbHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * Columns read from the permission table.
     */
    private static final String[] PROJECTION_COLUMNS = {
            "username",
            "caller_uid",
            "expiry"
    };

    /**
     * Class constructor.
     */
    public KerberosPermissionDbHelper(final Context context) {
        // Schema version 1. Raising it runs onUpgrade, which drops every stored record.
        super(context, "krb5_perm.db", null, 1);
        this.context = context;
    }

    /**
     * Method to add a record to the Permission table in the database.
     */
    public int addPermissionRecord(final PermissionRecord record) {
        final SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "addPermissionRecord() failed to get writeable database", e);
            throw e;
        }
        // Add the record to the table
        final ContentValues values = new ContentValues();
        values.put("username", record.getUsername());
        values.put("caller_uid", record.getCallerUid());
        values.put("expiry", record.getExpiry());

        try {
            if (db.insert("krb5_perm", null, values) == -1) {
                    Log.e("LDAPKerberosDbHelper", "Failed to add permission record to Db");
                return 4096;
            }
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "addPermissionRecord() failed to insert row", e);
            return 4096;
        }
        return 0;
    }

    /**
     * Clean up the database by deleting it all together.
     */
    public void deleteDatabase() {
        this.close();
        if (context.deleteDatabase("krb5_perm.db")) {
            Log.d("LDAPKerberosDbHelper", "krb5_perm.db deleted successfully");
        } else {
            Log.e("LDAPKerberosDbHelper", "Failed to delete database krb5_perm.db");
        }
    }

    /**
     * Method to delete a permission record from the permission table based on the username.
     */
    public void deletePermissionRecord(final String username) {
        // Get the database for writing
        final SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "deletePermissionRecord() failed to get writeable db", e);
            throw e;
        }
        // Delete all the rows
        try {
            final int rowsDeleted = db.delete("krb5_perm", "username =?", new String[]{username});
            Log.d("LDAPKerberosDbHelper", "Deleted " + rowsDeleted + " permission records for username");
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "deletePermissionRecord() failed to delete row", e);
        }
    }

    /**
     * Method to lookup a permission record in the permission table based on the username and caller uid.
     */
    public PermissionRecord getPermissionRecord(final String username, final int uid) {
        // Get the database for reading
        final SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "getPermissionRecord() failed to get readable database", e);
            throw e;
        }
        // Setup to query the table
        try {
            cursor = db.query("krb5_perm", PROJECTION_COLUMNS,
                    "username =? AND caller_uid =?",
                    new String[] { username, Integer.toString(uid) }, null, null, null);
        } catch (final Exception e) {
            Log.e("LDAPKerberosDbHelper", "getPermissionRecord() query failed", e);
            throw e;
        }

        // There should only ever be one or zero rows
        if (cursor.moveToNext()) {
            String dbUsername;
            int dbUid;
            int dbExpiry;

            Log.d("LDAPKerberosDbHelper", "Cursor moved to first record, total rows = " + cursor.getCount());

            // Extract the data from the record
            dbUsername = cursor.getString(0);
            dbUid = cursor.getInt(1);
            dbExpiry = cursor.getInt(2);
            cursor.close();

            return new PermissionRecord(dbUsername, dbUid, dbExpiry);
        } else {
            Log.d("LDAPKerberosDbHelper", "No permission record found");
            cursor.close();
            return null;
        }
    }

    /**
     * Method to update the expiry of a permission record.
     */
    public int updatePermissionRecord(final PermissionRecord record) {
        // Get the database for writing
        final SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "updatePermissionRecord() failed to get writeable db", e);
            throw e;
        }

        // Update the table
        final ContentValues values = new ContentValues();
        values.put("expiry", record.getExpiry());

        try {
            final int rowsUpddated = db.update("krb5_perm", values,
                    "username =? AND caller_uid =?",
                    new String[] { record.getUsername(), Integer.toString(record.getCallerUid()) });
            if (rowsUpddated == 0) {
                Log.e("LDAPKerberosDbHelper", "Failed to udpate permission record in Db");
                return 4097;
            }
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "updatePermissionRecord() failed to update row", e);
            return 4097;
        }
        return 0;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            // The primary key on (username, caller_uid) keeps one record per user and caller.
            db.execSQL("CREATE TABLE krb5_perm (username TEXT,caller_uid INTEGER,expiry INTEGER,PRIMARY KEY (username, caller_uid));");
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "onCreate failed to create database", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("LDAPKerberosDbHelper", "onUpgrade() from version " + oldVersion + " to " + newVersion);
        try {
            db.execSQL("DROP TABLE IF EXISTS krb5_perm");
        } catch (final SQLiteException e) {
            Log.e("LDAPKerberosDbHelper", "onUpgrade failed to drop database", e);
        }
        onCreate(db);
    }
}
