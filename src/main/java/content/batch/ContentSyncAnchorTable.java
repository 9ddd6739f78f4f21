/*
 * Keeps one SQLite table of per-account sync anchors, whose table and column names sit in public
 * fields set by the four-argument constructor, by forType, or directly after the no-argument
 * constructor. createTable builds either the HL form, which holds one row per account, or the LL
 * form, which holds one row per account and anchor pair. The other methods insert, read, stamp,
 * delete and dump rows, building SQL from the configured names. deleteStaleAnchors runs its purge
 * and stamp inside a transaction, opening one only when the caller has none.
 */
package content.batch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ContentSyncAnchorTable {

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; deleteStaleAnchors removes rows whose timestamp is
     * older than now minus this.
     */
    protected static long maxAgeMillis = 5 * 60 * 1000;
    public String tableName;
    public String accountIdColumn;
    public String anchorIdColumn;
    public String timestampColumn;

    /**
     * For ids [3, 7] this yields "account_id IN (3,7) "; a null or empty list yields "account_id
     * IN () ". The trailing space lets the caller append an AND directly.
     */
    private String buildAccountInClause(ArrayList<Long> accountIds) {
        StringBuilder inClause = new StringBuilder();
        inClause.append(accountIdColumn).append(" IN (");

        if (accountIds != null) {
            for (int i = 0; i < accountIds.size(); i++) {
                if (i > 0) {
                    inClause.append(",");
                }
                inClause.append(accountIds.get(i));
            }
        }

        inClause.append(") ");

        return inClause.toString();
    }

    /**
     * Type 0 gives the HL table and type 1 the LL table, both with the same column names; any
     * other type returns null.
     */
    public static ContentSyncAnchorTable forType(int type) {
        ContentSyncAnchorTable table = null;
        switch (type) {
            case 0:
                table = new ContentSyncAnchorTable("HLContentSyncLog", "account_id", "anchor_id", "timestamp");
                break;
            case 1:
                table = new ContentSyncAnchorTable("LLContentSyncLog", "account_id", "anchor_id", "timestamp");
                break;
        }

        return table;
    }

    /**
     * highLevel picks both the table name and the uniqueness rule. Because of ON CONFLICT REPLACE,
     * an insert that clashes replaces the existing row instead of failing.
     */
    public static void createTable(SQLiteDatabase db, boolean highLevel) {
        final String suffix = " (_id integer primary key autoincrement, "
                + "account_id INTEGER NOT NULL, "
                + "anchor_id TEXT NOT NULL, "
                + "timestamp INTEGER, " + (highLevel ?
                "UNIQUE ( account_id ) ON CONFLICT REPLACE)"
                : "UNIQUE ( account_id, anchor_id ) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + (highLevel ? "HLContentSyncLog" : "LLContentSyncLog") + " " + suffix);
    }

    public ContentSyncAnchorTable() {
    }

    public ContentSyncAnchorTable(String tableName, String accountId, String anchorId, String timeStamp) {
        this.tableName = tableName;
        accountIdColumn = accountId;
        anchorIdColumn = anchorId;
        timestampColumn = timeStamp;
    }

    protected long insertAnchor(Long accountId, String anchor, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(accountIdColumn, accountId);
        values.put(anchorIdColumn, anchor);
        // No timestamp is put, so a new row has a NULL timestamp until touchAnchor or
        // updateAnchorTimestamp sets one. SQLiteDatabase.insert returns the new row id, or -1 on
        // error.
        return db.insert(tableName, null, values);
    }

    protected int deleteAnchor(String anchor, SQLiteDatabase db) {
        int result = 0;
        try {
            // Matches on the anchor alone, so rows of every account holding this anchor are
            // removed; a failure is logged and reported as 0 rows.
            result = db.delete(tableName, anchorIdColumn + "=?", new String[]{ anchor });
        }
        catch (Exception ex) {
            Logger2.errorWithException("ContentSyncAnchorHelper", ex, "Failed to delete anchor");
        }

        return result;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase db) {
        String[] columns;
        // The list of columns and the print format depend only on whether a timestamp column is
        // configured.
        boolean highLevel = false;
        if(timestampColumn != null) {
            highLevel = true;
            columns = new String[] { "_id", accountIdColumn, anchorIdColumn, timestampColumn };
        }
        else {
            columns = new String[] { "_id", accountIdColumn, anchorIdColumn };
        }

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        if(c == null) {
            return;
        }

        try {
            writer.printf("Dumping %s: %d rows\n", tableName, c.getCount());
            while(c.moveToNext()) {
                if(highLevel) {
                    writer.printf("%s=%d, %s=%d, %s=%s, %s=%d\n",
                            columns[0], c.getLong(0),
                            columns[1], c.getLong(1),
                            columns[2], c.getString(2),
                            columns[3], c.getLong(3));
                }
                else {
                    writer.printf("%s=%d, %s=%d, %s=%s\n",
                            columns[0], c.getLong(0),
                            columns[1], c.getLong(1),
                            columns[2], c.getString(2));
                }
            }
        }
        finally {
            c.close();
        }
    }

    protected void deleteStaleAnchors(ArrayList<Long> accountIds, String anchorId, SQLiteDatabase db) {
        // When a caller already holds a transaction, begin, setTransactionSuccessful and end are
        // all skipped, leaving the commit to that caller.
        boolean inTransaction = db.inTransaction();
        try {
            if(!inTransaction) {
                db.beginTransaction();
            }

            // If any of these names is null, nothing is deleted, but an owned transaction is still
            // marked successful and ended.
            if(tableName != null && anchorIdColumn != null && timestampColumn != null) {
                long now = System.currentTimeMillis();
                // With now = 1000000, rows for the listed accounts with a timestamp below 700000
                // are deleted. Rows with a NULL timestamp fail the < test and are kept.
                db.execSQL("DELETE " +
                        " FROM " + tableName +
                        " WHERE " + buildAccountInClause(accountIds) +
                        "   AND " + timestampColumn + " < ? ",
                        new String[] { String.valueOf(now - maxAgeMillis) });
                // Uses the same now as the purge, and stamps every row with this anchor regardless
                // of account.
                touchAnchor(anchorId, now, db);
            }

            if(!inTransaction) {
                db.setTransactionSuccessful();
            }
        }
        finally {
            if(!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the anchor of the first matching row, or null when there is none or a name is unset.
     * The HL table holds at most one row per account.
     */
    protected String getAnchor(long accountId, SQLiteDatabase db) {
        String result = null;
        if(tableName != null && anchorIdColumn != null && accountIdColumn != null) {
            String query = "SELECT " + anchorIdColumn +
                    " FROM " + tableName +
                    " WHERE " + accountIdColumn + "=?";

            Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(accountId) });
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * The caller must close the returned cursor; a NULL value in it means the anchor row exists
     * but has not been stamped.
     */
    protected Cursor queryAnchorTimestamp(long accountId, String anchorId, SQLiteDatabase db) {
        String query = "SELECT " + timestampColumn
                + " FROM " + tableName
                + " WHERE " + anchorIdColumn + "=?"
                + " AND " + accountIdColumn + "=?";

        return db.rawQuery(query, new String[] { anchorId, String.valueOf(accountId) });
    }

    protected int deleteAccountAnchors(long accountId, SQLiteDatabase db)
    {
        int result = 0;
        try{
            // Removes every anchor row of the account; a failure is logged and reported as 0 rows.
            result = db.delete(tableName, accountIdColumn +"=?", new String[] {String.valueOf(accountId) });
        }
        catch(Exception ex)
        {
            Logger2.errorWithException("ContentSyncAnchorHelper", ex, "Failed to delete anchor");
        }

        return result;
    }

    /**
     * Unlike touchAnchor, this stamps only the row matching both the anchor and the account.
     */
    protected void updateAnchorTimestamp(long accountId, String anchorId, long timestamp, SQLiteDatabase db) {
        String query = "UPDATE " + tableName +
                " SET " + timestampColumn + "=?" +
                " WHERE " + anchorIdColumn + "=?" +
                " AND " + accountIdColumn + "=?";

        db.execSQL(query,
                new String [] { String.valueOf(timestamp),
                        anchorId,
                        String.valueOf(accountId) });
    }

    protected void touchAnchor(String anchorId, long timestamp, SQLiteDatabase db) {
        String query = "UPDATE " + tableName +
                " SET " + timestampColumn + " = ?" +
                " WHERE " + anchorIdColumn + " = ?";


        db.execSQL(query, new Object[] { timestamp, anchorId } );
    }

}
