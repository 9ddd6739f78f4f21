/*
 * Owns the profilelist.db SQLite schema: an entities_data table, a links_data table whose rows
 * cascade away when either linked entity is deleted, and a mtype_cl_temp change log. Triggers on
 * entities_data write a log row on update or delete, but never on insert; callers read the log
 * with queryChangeRecords and empty it with clearChangeLog. onConfigure turns on write-ahead
 * logging and foreign keys, and onCreate builds the full current schema at once. Each
 * upgradeToVersion method holds the changes for one schema step.
 */
package com.garrobex.datagraph.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

import com.garrobex.datagraph.provider.DatagraphContract.EntityColumns;
import com.garrobex.pimbase.database.PimDatabaseHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;

import content.batch.ContentSyncAnchorTable;

class EntityDatabaseHelper extends PimDatabaseHelper {
    /**
     * These values go into mtype_cl_temp.operation. They are concatenated into the trigger SQL
     * when the class loads, and a database keeps the trigger text it was created with, so a
     * changed value reaches only databases whose triggers are rebuilt.
     */
    enum Operation {
        DELETE_OP(0),
        UPDATE_OP(1);

        private final int value;

        Operation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One mtype_cl_temp row as read by queryChangeRecords. As an inner class, each instance holds
     * a reference to its helper. It does not override equals or hashCode, so a HashSet never
     * merges two records.
     */
    public class ChangeRecord {
        private String mimeType;
        private long accountId;
        private String uri;
        private int operation;
        private int systemState;
        private boolean entityChanged;
        private int state;

        public ChangeRecord(String mimeType, long accountId, String uri, int operation, int systemState, boolean entityChanged, int state) {
            this.mimeType = mimeType;
            this.accountId = accountId;
            this.uri = uri;
            this.operation = operation;
            this.systemState = systemState;
            this.entityChanged = entityChanged;
            this.state = state;
        }

        public long getAccountId() {
            return this.accountId;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        public int getOperation() {
            return this.operation;
        }

        public int getState() {
            return this.state;
        }

        public int getSystemState() {
            return this.systemState;
        }

        public String getUri() {
            return this.uri;
        }

        public boolean isEntityChanged() {
            return this.entityChanged;
        }
    }

    /**
     * Schema version passed to the base class by the constructor. onCreate already includes the
     * categories column that upgradeToVersion16 adds.
     */
    private static final int DATABASE_VERSION_16 = 16; // categories

    /**
     * Fires after each row UPDATE on entities_data and logs the new values with operation 1.
     * entity_changed is 1 only when primary, secondary or tertiary text differs, with NULL
     * compared as an empty string: old primary_text NULL and new '' count as unchanged. A change
     * only to state or counts logs entity_changed 0.
     */
    private static final String updateTriggerSql = "CREATE TRIGGER " +
        "mtype_cl_trigger" + "_update " +
            "after update ON " + "entities_data" + " BEGIN " +
            "INSERT into " + "mtype_cl_temp" + " VALUES(" +
            "new." + DatagraphContract.EntityColumns.account_id + ", " +
            "new." + DatagraphContract.EntityColumns.mime_type + ", " +
            "new." + DatagraphContract.EntityColumns.uri + ", " +
            Operation.UPDATE_OP.getValue() + ", " +
            "coalesce(new." + DatagraphContract.EntityColumns.primary_text + ", \"\") <> coalesce(old." + DatagraphContract.EntityColumns.primary_text + ", \"\") OR " +
            "coalesce(new." + DatagraphContract.EntityColumns.secondary_text + ", \"\") <> coalesce(old." + DatagraphContract.EntityColumns.secondary_text + ", \"\") OR " +
            "coalesce(new." + DatagraphContract.EntityColumns.tertiary_text + ", \"\") <> coalesce(old." + DatagraphContract.EntityColumns.tertiary_text + ", \"\")," +
            "new." + DatagraphContract.EntityColumns.system_state + ", " +
            "new." + DatagraphContract.EntityColumns.state +
            "); END;";

    /**
     * Runs for each row deleted from entities_data, including rows removed by deleteByAccount and
     * by the upgrade deletions. It logs the old values with operation 0 and entity_changed -1;
     * queryChangeRecords maps anything but 1 to false, so delete records read as unchanged.
     */
    private static final String deleteTriggerSql = "CREATE TRIGGER " +
            "mtype_cl_trigger" + "_delete " +
            "before delete ON " + "entities_data" + " BEGIN " +
            "INSERT into " + "mtype_cl_temp" + " VALUES(" +
            "old." + DatagraphContract.EntityColumns.account_id + ", " +
            "old." + DatagraphContract.EntityColumns.mime_type + ", " +
            "old." + DatagraphContract.EntityColumns.uri + ", " +
            Operation.DELETE_OP.getValue() + ", " +
            "-1," +
            "old." + DatagraphContract.EntityColumns.system_state + ", "+
            "old." + DatagraphContract.EntityColumns.state +
            "); END;";

    EntityDatabaseHelper(Context context) {
        super(context, "profilelist.db", null, DATABASE_VERSION_16);
    }

    /**
     * Clears out the data graph tables of rows with account_id matching the specified value.
     */
    public int deleteByAccount(long accountId, SQLiteDatabase db) {
        // Returns the number of entities_data rows removed. Their links_data rows are removed too
        // through ON DELETE CASCADE, which depends on the foreign keys enabled in onConfigure, and
        // each removed entity logs a delete row in mtype_cl_temp.
        return db.delete("entities_data", DatagraphContract.EntityColumns.account_id + "=?" , new String[] { String.valueOf(accountId) });
    }

    /**
     * Reads every log row, in no set order, without removing any. Pair it with clearChangeLog,
     * which deletes all rows, including any logged after this query ran. An empty log gives an
     * empty set, and a null cursor gives one too.
     */
    public HashSet<ChangeRecord> queryChangeRecords(SQLiteDatabase db) {
        HashSet<ChangeRecord> results = new HashSet<>();
        Cursor cursor = db.query(
                "mtype_cl_temp",
                new String[]{ "account_id",
                              "mime_type",
                              "uri",
                              "operation",
                              "entity_changed",
                              "system_state",
                              "state"
                },
                null,
                null,
                null,
                null,
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                    String uri = cursor.getString(cursor.getColumnIndex("uri"));
                    int operation = cursor.getInt(cursor.getColumnIndex("operation"));
                    int systemState = cursor.getInt(cursor.getColumnIndex("system_state"));
                    // The delete trigger stores -1 here, so true comes only from update rows whose
                    // text changed.
                    boolean entityChanged = cursor.getInt(cursor.getColumnIndex("entity_changed")) == 1;
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    results.add(new ChangeRecord(mimeType, accountId, uri, operation, systemState, entityChanged, state));
                }
            }
            finally {
                cursor.close();
            }
        }
        return results;
    }

    public void clearChangeLog(SQLiteDatabase db) {
        if (db != null) {
            db.delete("mtype_cl_temp", null, null);
        }
    }

    /**
     * After the base dump, prints one line for each (account_id, mime_type) pair with its row
     * count and the sum of its secondary_count values; for example, three rows for account 2 with
     * values 1, 0 and 4 print count=3, scount=5, account_id=2. Failures are written to the writer
     * instead of thrown, and the cursor is closed either way.
     */
    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args, SQLiteDatabase db) {
        super.dump(fd, writer, args, db);

        Cursor c = null;
        try {
            String statQuery =
                    "SELECT " +
                            "count(*), " +
                            "SUM("+ EntityColumns.secondary_count +"), " +
                            EntityColumns.account_id + ", " +
                            EntityColumns.mime_type +
                            " FROM " + "entities_data" +
                            " GROUP BY " + EntityColumns.account_id + ", " +
                            EntityColumns.mime_type;

            c = db.rawQuery(statQuery, null);
            if (c != null) {
                writer.printf("Dumping %s: %d Stats counts\n", "entities_data", c.getCount());
                while (c.moveToNext()) {
                    writer.printf("   count=%d, scount=%d, account_id=%d, mime_type=%s \n",
                            c.getLong(0),
                            c.getLong(1),
                            c.getLong(2),
                            c.getString(3));
                }
            }
        }
        catch (Exception e) {
            writer.printf("Exception dumping ChangeLog Stats %s", e.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onDatabaseReset(SQLiteDatabase db, int oldVersion) {

    }

    /**
     * SQLite leaves foreign keys off on each connection unless they are enabled, so this call is
     * what makes the ON DELETE CASCADE clauses of links_data take effect.
     */
    @Override
    public  void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (db.isReadOnly()) {
            throw new IllegalArgumentException("Attempting to create a database on a read-only database object.");
        }
        // Already includes sender_id, priority_state and categories, which upgradeToVersion8, 11
        // and 16 add by ALTER TABLE, so a new database has the same columns as an upgraded one.
        // Both uniqueness rules abort the statement on conflict: a second row with the same uri,
        // or with the same account_id, mime_type and duid, fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "entities_data" + "(" +
                DatagraphContract.EntityColumns._id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DatagraphContract.EntityColumns.uri + " TEXT NOT NULL UNIQUE ON CONFLICT ABORT, " +
                DatagraphContract.EntityColumns.account_id + " INTEGER NOT NULL, " +
                DatagraphContract.EntityColumns.mime_type + " TEXT NOT NULL, " +
                DatagraphContract.EntityColumns.duid + " INTEGER NOT NULL, " +
                DatagraphContract.EntityColumns.primary_text + " TEXT, " +
                DatagraphContract.EntityColumns.secondary_text + " TEXT, " +
                DatagraphContract.EntityColumns.tertiary_text + " TEXT, " +
                DatagraphContract.EntityColumns.timestamp + " INTEGER, " +
                DatagraphContract.EntityColumns.state + " INTEGER NOT NULL, " +
                DatagraphContract.EntityColumns.group_id + " TEXT, " +
                DatagraphContract.EntityColumns.timestamp_override + " INTEGER, " +
                DatagraphContract.EntityColumns.system_state + " INTEGER NOT NULL, " +
                DatagraphContract.EntityColumns.system_extras + " TEXT, " +
                DatagraphContract.EntityColumns.primary_count + " INTEGER NOT NULL DEFAULT 0, " +
                DatagraphContract.EntityColumns.secondary_count + " INTEGER NOT NULL DEFAULT 0, " +
                "sender_id" + " TEXT," +
                DatagraphContract.EntityColumns.priority_state + " INTEGER DEFAULT 0," +
                DatagraphContract.EntityColumns.categories +  " TEXT," +
                " UNIQUE (" + DatagraphContract.EntityColumns.account_id + ", " + DatagraphContract.EntityColumns.mime_type + ", " + DatagraphContract.EntityColumns.duid + ") ON CONFLICT ABORT " +
                ");");

        // Each link joins two entity _id values; deleting either entity removes the link.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "links_data" + "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "from_entity_id" + " INTEGER NOT NULL, " +
                "to_entity_id" + " INTEGER NOT NULL, " +
                "link_type" + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + "from_entity_id" + ") REFERENCES " + "entities_data" + "(" + DatagraphContract.EntityColumns._id + ") ON DELETE CASCADE," +
                "FOREIGN KEY (" + "to_entity_id" + ") REFERENCES " + "entities_data" + "(" + DatagraphContract.EntityColumns._id + ") ON DELETE CASCADE" +
                ");");


        // The UNIQUE key with ON CONFLICT IGNORE keeps only the first log row for each account_id,
        // mime_type, uri, operation and system_state. Updating one entity twice with the same
        // system_state logs once and keeps the first update's entity_changed and state, while a
        // changed system_state logs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "mtype_cl_temp" + "("
                + "account_id" + " INTEGER NOT NULL, "
                + "mime_type" + " TEXT NOT NULL, "
                + "uri" + " TEXT, "
                + "operation" + " INTEGER NOT NULL, "
                + "entity_changed" + " INTEGER NOT NULL, "
                + "system_state" + " INTEGER NOT NULL, "
                + "state" + " INTEGER NOT NULL, "
                + "UNIQUE (" + "account_id" + ", "
                + "mime_type" + ", "
                + "uri" + ", "
                + "operation" + ", "
                + "system_state"
                + ") ON CONFLICT IGNORE);"
        );

        db.execSQL(EntityDatabaseHelper.updateTriggerSql);
        db.execSQL(EntityDatabaseHelper.deleteTriggerSql);

        db.execSQL("CREATE INDEX entity_timestamp_idx ON entities_data(" + DatagraphContract.EntityColumns.timestamp + ");");
        db.execSQL("CREATE INDEX link_from_entity_id_idx ON links_data(from_entity_id);");
        db.execSQL("CREATE INDEX link_to_entity_id_idx ON links_data(to_entity_id);");

        ContentSyncAnchorTable.createTable(db, true);
    }

    void upgradeToVersion3(final SQLiteDatabase db) {
        ContentSyncAnchorTable.createTable(db, true);
    }

    /**
     * Drops the log table, which discards unread rows, then rebuilds it and both triggers. DROP
     * TRIGGER has no IF EXISTS here, so both triggers must already exist or the statement fails,
     * and they must be gone before CREATE TRIGGER reuses their names.
     */
    void upgradeToVersion4(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "mtype_cl_temp" + ";");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_delete;");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_update;");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "mtype_cl_temp" + "("
                + "account_id" + " INTEGER NOT NULL, "
                + "mime_type" + " TEXT NOT NULL, "
                + "uri" + " TEXT, "
                + "operation" + " INTEGER NOT NULL, "
                + "entity_changed" + " INTEGER NOT NULL, "
                + "system_state" + " INTEGER NOT NULL, "
                + "state" + " INTEGER NOT NULL, "
                + "UNIQUE (" + "account_id" + ", "
                + "mime_type" + ", "
                + "uri" + ", "
                + "operation" + ", "
                + "system_state"
                + ") ON CONFLICT IGNORE);"
        );

        db.execSQL(EntityDatabaseHelper.updateTriggerSql);
        db.execSQL(EntityDatabaseHelper.deleteTriggerSql);
    }


    /**
     * Performs the same rebuild as upgradeToVersion4, with the same need for both triggers to
     * exist.
     */
    void upgradeToVersion5(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "mtype_cl_temp" + ";");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_delete;");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_update;");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "mtype_cl_temp" + "("
                + "account_id" + " INTEGER NOT NULL, "
                + "mime_type" + " TEXT NOT NULL, "
                + "uri" + " TEXT, "
                + "operation" + " INTEGER NOT NULL, "
                + "entity_changed" + " INTEGER NOT NULL, "
                + "system_state" + " INTEGER NOT NULL, "
                + "state" + " INTEGER NOT NULL, "
                + "UNIQUE (" + "account_id" + ", "
                + "mime_type" + ", "
                + "uri" + ", "
                + "operation" + ", "
                + "system_state"
                + ") ON CONFLICT IGNORE);"
        );

        db.execSQL(EntityDatabaseHelper.updateTriggerSql);
        db.execSQL(EntityDatabaseHelper.deleteTriggerSql);

    }

    /**
     * Recomputes counts from bit fields packed in state, choosing a branch by mime_type pattern.
     * SQLite evaluates every SET expression on the old row, so masking state in the last clause
     * does not affect the shifts above it. For a conversation with state 0x0305000000000010,
     * primary_count becomes 3 from bits 56 to 63, secondary_count becomes 5 from bits 48 to 55,
     * and state becomes 0x10 after keeping the low 48 bits.
     */
    void upgradeToVersion6(final SQLiteDatabase db) {
        final String updateCountsSql =
                "UPDATE " + "entities_data" + " " +
                        "SET " + DatagraphContract.EntityColumns.primary_count + " = " +
                        " ( CASE " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%folder\") THEN (" + DatagraphContract.EntityColumns.primary_count+ ") " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%conversation\") THEN (( " + DatagraphContract.EntityColumns.state + " >>  " + 7*8 + ") & ((1 << 8) - 1)) " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%message\" OR " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%.facebook%\" ) THEN 1 " +
                        "ELSE ( " + DatagraphContract.EntityColumns.primary_count + " ) END )," +
                        EntityColumns.secondary_count + " = " +
                        " ( CASE " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%folder\") THEN (" + DatagraphContract.EntityColumns.secondary_count+ ") " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%mms-sms%\") THEN ( CASE (( " + DatagraphContract.EntityColumns.state + " >>  " + 6*8 + ") & ((1 << 8) - 1)) WHEN 0 THEN 0  ELSE 1 END ) " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%conversation\") THEN (( " + DatagraphContract.EntityColumns.state + " >>  " + 6*8 + ") & ((1 << 8) - 1)) " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%message\" OR " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%.facebook%\" ) THEN ( CASE WHEN ( " + DatagraphContract.EntityColumns.state + " & (1 << 7) ) THEN (1) ELSE (0) END ) " +
                        "ELSE ( " + DatagraphContract.EntityColumns.secondary_count + " ) END )," +
                        EntityColumns.state + " = " +
                        " ( CASE " +
                        "WHEN ( " + DatagraphContract.EntityColumns.mime_type + " LIKE \"%conversation\") THEN ( " + DatagraphContract.EntityColumns.state + " & ( ( 1 << " + 6*8 + ") - 1)) " +
                        "ELSE ( " + DatagraphContract.EntityColumns.state + " ) END )";


        // CASE branches are tried in order. Folder rows keep both counts. A mime_type containing
        // mms-sms reaches its own branch before the conversation branch, so it gets
        // secondary_count 1 when bits 48 to 55 are nonzero and 0 otherwise. Message or .facebook
        // rows get primary_count 1 and a secondary_count taken from bit 7 of state. The UPDATE has
        // no WHERE, so it touches every row.
        db.execSQL(updateCountsSql);
    }

    /**
     * Performs the same rebuild as upgradeToVersion4, with the same need for both triggers to
     * exist.
     */
    void upgradeToVersion7(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "mtype_cl_temp" + ";");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_delete;");
        db.execSQL("DROP TRIGGER " + "mtype_cl_trigger" + "_update;");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "mtype_cl_temp" + "("
                + "account_id" + " INTEGER NOT NULL, "
                + "mime_type" + " TEXT NOT NULL, "
                + "uri" + " TEXT, "
                + "operation" + " INTEGER NOT NULL, "
                + "entity_changed" + " INTEGER NOT NULL, "
                + "system_state" + " INTEGER NOT NULL, "
                + "state" + " INTEGER NOT NULL, "
                + "UNIQUE (" + "account_id" + ", "
                + "mime_type" + ", "
                + "uri" + ", "
                + "operation" + ", "
                + "system_state"
                + ") ON CONFLICT IGNORE);"
        );

        db.execSQL(updateTriggerSql);
        db.execSQL(deleteTriggerSql);
    }

    void upgradeToVersion8(final SQLiteDatabase db) {
        db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s %s",
                "entities_data",
                "sender_id",
                "TEXT"));
    }

    /**
     * Removes rows whose mime_type is exactly one of these two values; each deleted row fires the
     * delete trigger and cascades to its links.
     */
    void upgradeToVersion9(final SQLiteDatabase db) {
        final String deleteSql =
                "DELETE FROM " + "entities_data" +
                        " WHERE " + EntityColumns.mime_type +
                            " = 'vnd.android.cursor.dir/vnd.blackberry.callGroup'" +
                            " OR " + EntityColumns.mime_type +
                            " = 'vnd.android.cursor.item/calls';";

        db.execSQL(deleteSql);
    }

    void upgradeToVersion10(final SQLiteDatabase db) {
        final String deleteSql =
                "DELETE FROM " + "entities_data" +
                        " WHERE " + EntityColumns.mime_type +
                        " = 'vnd.android.cursor.dir/vnd.blackberry.callGroup'" +
                        " OR " + EntityColumns.mime_type +
                        " = 'vnd.android.cursor.item/calls';";

        db.execSQL(deleteSql);
    }


    /**
     * After the ALTER, existing rows read the default 0 for priority_state.
     */
    void upgradeToVersion11(final SQLiteDatabase db) {
        db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s %s",
                "entities_data",
                DatagraphContract.EntityColumns.priority_state,
                "INTEGER DEFAULT 0"));
    }


    /**
     * LIKE "%sender" matches any mime_type ending in sender, and SQLite compares ASCII letters
     * case-insensitively here.
     */
    void upgradeToVersion12(final SQLiteDatabase db) {
        final String deleteSql =
                "DELETE FROM " + "entities_data" +
                        " WHERE " + EntityColumns.mime_type +
                        " LIKE \"%sender\"";

        db.execSQL(deleteSql);
    }

    /**
     * mime_type is NOT NULL but may still be empty, and this removes those rows.
     */
    void upgradeToVersion13(final SQLiteDatabase db) {
        final String deleteSql = "DELETE FROM " + "entities_data" + " WHERE " +
                DatagraphContract.EntityColumns.mime_type + " = ''";

        db.execSQL(deleteSql);
    }

    void upgradeToVersion14(final SQLiteDatabase db) {
        upgradeToVersion10(db);
    }

    /**
     * Clears the bits of mask 9, which are bits 0 and 3, in system_state: a value of 13 (binary
     * 1101) becomes 4. Rows with neither bit set are skipped by the WHERE, so they log nothing
     * through the update trigger.
     */
    void upgradeToVersion15(final SQLiteDatabase db) {
        String updateNonRemovedItemsWithHiddenState = "UPDATE " + "entities_data" +
                " SET " + EntityColumns.system_state+ "= " + EntityColumns.system_state + " & ~ ("+ 9 +") WHERE " +
                "(" + EntityColumns.system_state+ "& " + 9 + ") !=0";
        db.execSQL(updateNonRemovedItemsWithHiddenState);
    }

    void upgradeToVersion16(final SQLiteDatabase db) {
        db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s %s",
                "entities_data",
                DatagraphContract.EntityColumns.categories,
                "TEXT"));
    }

    /**
     * CREATE INDEX has no IF NOT EXISTS here, so it fails if either index name already exists.
     * account_id leads the first index, which matches the filter that deleteByAccount uses.
     */
    void upgradeToVersion17(final SQLiteDatabase db) {
        db.execSQL("CREATE INDEX entity_account_id_idx ON " + "entities_data" + "("+ EntityColumns.account_id +"," + EntityColumns._id + ");");
        db.execSQL("CREATE INDEX entity_group_idx ON " + "entities_data" + "("+ EntityColumns.group_id + ");");
    }


    /**
     * Clears bit 2 (value 4) of system_state wherever it is set, so 6 becomes 2. An SQLException
     * is passed to Logger2.error and not rethrown. Each changed row logs an update row with
     * entity_changed 0 in mtype_cl_temp.
     */
    public void correctNonRemovedHiddenItems(SQLiteDatabase db) {
        try {
            String updateNonRemovedItemsWithHiddenState = "UPDATE " + "entities_data" +
                    " SET " + EntityColumns.system_state + "= " + EntityColumns.system_state + " & ~ (" + (1 << 2) + ") WHERE " +
                    "(" + EntityColumns.system_state + "& " + (1 << 2) + ") !=0";
            db.execSQL(updateNonRemovedItemsWithHiddenState);
        }
        catch (SQLException e) {
                Logger2.error("DGDBH",e,"correctNonRemovedHiddenItems");
        }
    }
}
