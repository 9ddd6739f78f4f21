/*
 * Defines the SQLite tables of the account provider and the helper that creates them and carries
 * older databases forward. Static methods build the Accounts, AccountAttributes,
 * GlobalAccountAttributes and Delegates tables, and two of them add triggers that delete dependent
 * rows when an Accounts row is deleted. recreateTable rebuilds a table through temporary copies so
 * its UNIQUE conflict clause can change. AccountDatabaseHelper creates all four tables in
 * onCreate, migrates existing data through upgradeToVersion3 to upgradeToVersion29, and can print
 * the Accounts and AccountAttributes rows when dumped.
 */
package com.garrobex.account.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import app.common.Logger2;
import app.util.SettingsStore;
import com.garrobex.pimbase.database.PimDatabaseHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds static schema helpers shared by onCreate and the upgrade steps, plus the nested database
 * helper; schema strings start with a space and an opening parenthesis because createTable appends
 * them directly after the table name.
 */
public final class AccountSchema {

    /**
     * Accounts column list whose %s slot is filled with REPLACE, so inserting an account whose
     * name and type match an existing row, ignoring case, deletes that row first and keeps the new
     * one.
     */
    static final String accountsTableReplace = String.format(Locale.US, " "
                    + "(_id integer primary key, " + "display_name text, " + "name text, "
                    + "type text, " + "cp_authority text, " + "status integer, "
                    + "capabilities integer, " + "package_name text, "
                    + "application_name text, " + "application_icon integer, "
                    + "description text, " + "profile_id integer, "
                    + "local_acct_id integer, " + "color integer, "
                    + "show_splat integer not null default 0, "
                    + "application_icon_res_name text, "
                    + "automatic_add_addresses_field_type integer, "
                    + "automatic_add_addresses_list text, "
                    + "UNIQUE (name COLLATE NOCASE, "
                    + "type COLLATE NOCASE) %s" + ");", "ON CONFLICT REPLACE");

    /**
     * Same columns with ROLLBACK, the variant createAccountsTable uses: an insert whose name and
     * type match an existing row case-insensitively, for example 'Work'/'EAS' against
     * 'work'/'eas', aborts and rolls back the whole transaction instead of replacing. These
     * columns include show_splat, application_icon_res_name and the two automatic_add_addresses
     * columns, so a fresh database ends up with the columns that upgradeToVersion5, 10 and 19 add.
     */
    static final String accountsTableRollback = String.format(Locale.US, " "
                    + "(_id integer primary key, " + "display_name text, " + "name text, "
                    + "type text, " + "cp_authority text, " + "status integer, "
                    + "capabilities integer, " + "package_name text, "
                    + "application_name text, " + "application_icon integer, "
                    + "description text, " + "profile_id integer, "
                    + "local_acct_id integer, " + "color integer, "
                    + "show_splat integer not null default 0, "
                    + "application_icon_res_name text, "
                    + "automatic_add_addresses_field_type integer, "
                    + "automatic_add_addresses_list text, "
                    + "UNIQUE (name COLLATE NOCASE, "
                    + "type COLLATE NOCASE) %s" + ");", "ON CONFLICT ROLLBACK");


    /**
     * Creates Delegates with one row per (account_key, address, name) triple, where a repeated
     * triple replaces the old row, plus a trigger tying those rows to Accounts. CREATE TABLE has
     * no IF NOT EXISTS clause, so calling this a second time on the same database throws
     * SQLException.
     */
    static void createDelegatesTable(SQLiteDatabase database) {
        String tableName = "Delegates";
        String tableSchema = " "
                + "(_id integer primary key autoincrement, "
                + "name text, "
                + "address text, "
                + "calendar_level integer, "
                + "contacts_level integer, "
                + "inbox_level integer, "
                + "notes_level integer, "
                + "tasks_level integer, "
                + "receive_meeting_requests integer, "
                + "view_private_items integer, "
                + "account_key integer, "
                + "UNIQUE (account_key, address, name) ON CONFLICT REPLACE);";

        com.garrobex.account.provider.AccountSchema.createTable(database, tableName, tableSchema);

        // The trigger runs once per deleted Accounts row, and old._id is that row's key, so
        // deleting account 7 first removes every Delegates row whose account_key is 7.
        String triggerScript = "create trigger account_delegates_delete before delete on Accounts begin delete from Delegates where account_key=old._id; end";

        database.execSQL(triggerScript);
    }

    /*
     * Create the Accounts table.
     */
    static void createAccountsTable(SQLiteDatabase database) {
        // Fresh databases get the ROLLBACK conflict clause directly, which is the clause
        // upgradeToVersion14 switches older databases to.
        createTable(database, "Accounts", accountsTableRollback);
    }

    /*
     * Create the AccountAttributes table.
     */
    static void createAccountAttributesTable(SQLiteDatabase database) {

        String tableName = "AccountAttributes";
        // The UNIQUE constraint covers the full (account_key, name, value) triple, so one account
        // can hold two rows with the same name and different values; REPLACE applies only when all
        // three match.
        String tableSchema = " "
                + "(_id integer primary key autoincrement, "
                + "pim_type text, "
                + "name text, "
                + "value blob, "
                + "account_key integer, "
                + "UNIQUE (account_key, name, value) ON CONFLICT REPLACE);";

        createTable(database, tableName, tableSchema);

        // Create a trigger that removes all attributes of account being
        // deleted.
        String triggerScript = "create trigger account_delete before delete on Accounts begin delete from AccountAttributes where account_key=old._id; end";

        // The trigger is named account_delete; upgradeToVersion14 must create it again under the
        // same name after it rebuilds Accounts.
        database.execSQL(triggerScript);
    }

    /**
     * Stores name/value pairs that belong to no account; UNIQUE(name) with REPLACE means inserting
     * an existing name overwrites its value, leaving at most one row per name.
     */
    static void createGlobalAttributesTable(SQLiteDatabase database) {

        String tableName = "GlobalAccountAttributes";
        String tableSchema = " " + "(_id integer primary key autoincrement, "
                        + "name text, "
                        + "value blob, "
                        + "UNIQUE (name) ON CONFLICT REPLACE);";

        createTable(database, tableName, tableSchema);

    }

    /**
     * The name is concatenated unquoted in front of the schema string, so it must be a plain
     * identifier, and the schema must supply the leading space and parentheses.
     */
    static void createTable(SQLiteDatabase database, String tableName, String tableSchema) {
        String sql = "CREATE TABLE " + tableName + tableSchema;
        database.execSQL(sql);
    }

    /*
     * Recreate a table with a new schema, copying its rows over.
     */
    static void recreateTable(SQLiteDatabase database, int toVersion, String tableName,
            String tableSchema, String tableReplaceSchema) {

        // On Android, setForeignKeyConstraintsEnabled cannot be called while a transaction is
        // open. Any caller transaction is therefore committed here and reopened at the end, so the
        // caller's earlier work is committed at this point and is not atomic with the rebuild.
        boolean wasInTransaction = database.inTransaction();
        try {
            if (wasInTransaction) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }

            try {
                database.setForeignKeyConstraintsEnabled(false);
                database.beginTransaction();
                // Example: toVersion 14 with table Accounts gives TEMP_V14_Accounts.
                String tempTableName = String.format(Locale.US, "TEMP_V%d_%s", toVersion, tableName);
                createTable(database, tempTableName, tableSchema);
                // SELECT * copies by column position, so tableSchema must list the same columns in
                // the same order as the existing table, or the insert fails or puts values in the
                // wrong columns.
                String insertIntoTemp = "INSERT INTO " + tempTableName + " SELECT * FROM " + tableName;
                database.execSQL(insertIntoTemp);
                String removeTable = "DROP TABLE " + tableName;
                // Dropping a table also drops the triggers defined on it, so a caller that
                // rebuilds Accounts has to create its triggers again afterwards.
                database.execSQL(removeTable);

                // With identical schemas a single copy is enough; upgradeToVersion3 passes the
                // same string for both arguments.
                boolean mustApplyOriginalSchema = tableSchema.equals(tableReplaceSchema);

                // Same schema: the temporary table becomes the table.
                if (mustApplyOriginalSchema) {
                    String rename = "ALTER TABLE " + tempTableName + " RENAME TO " + tableName;
                    database.execSQL(rename);
                } else {
                    // First apply the right schema and then copy the data
                    // back to
                    // the
                    // original
                    String finalTempTable = String.format(Locale.US, "TEMP_2_V%d_%s", toVersion,
                            tableName);
                    // The second copy is inserted under tableReplaceSchema, so its constraints and
                    // conflict clause are the ones that hold on the final table.
                    createTable(database, finalTempTable, tableReplaceSchema);
                    insertIntoTemp = "INSERT INTO " + finalTempTable + " SELECT * FROM "
                            + tempTableName;
                    database.execSQL(insertIntoTemp);
                    removeTable = "DROP TABLE " + tempTableName;
                    database.execSQL(removeTable);
                    String rename = "ALTER TABLE " + finalTempTable + " RENAME TO " + tableName;
                    database.execSQL(rename);
                }
                // endTransaction rolls back unless this line was reached, so if any step above
                // throws, the original table is left untouched. Foreign keys are turned back on in
                // either case.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                database.setForeignKeyConstraintsEnabled(true);
            }
        } finally {
            // A transaction is begun only if the caller had one on entry and none is open now, so
            // the caller's own setTransactionSuccessful and endTransaction still have a
            // transaction to close.
            if (wasInTransaction && !database.inTransaction()) {
                database.beginTransaction(); // Restore the caller's transaction.
            }
        }
    }

    // Database helper of the account provider.
    protected static class AccountDatabaseHelper extends PimDatabaseHelper {

        /**
         * Needed by upgradeToVersion18 for SubscriptionManager and by upgradeToVersion26 and
         * upgradeToVersion29 for SettingsStore.
         */
        Context context;
        AccountDatabaseHelper(Context context, String name) {
            // Schema version 29 equals the highest upgradeToVersionN below; adding an upgrade step
            // means raising this number to match.
            super(context, name, null, 29);
            this.context = context;
        }

        /**
         * Inserts each attribute under pim_type Font for one account unless that account already
         * has a row with the same name under that type, so existing values survive and rerunning
         * adds nothing. Values are placed in the SQL as quoted text; for example FontSize produces
         * ... 'Font', 'FontSize', 'None' WHERE NOT EXISTS(...). A failed insert is logged and the
         * loop moves on to the next attribute.
         */
        private void setFontAttributes(SQLiteDatabase db, String accountKey,
                HashMap<String, String> attributes) {

            String pim_type = "Font";

            // Now set attributes
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();

                // Insert the attribute as part of an Upgrade
                String queryString = "INSERT INTO AccountAttributes"
                        + " (account_key, pim_type, name, value)" + " SELECT " + accountKey + ", '"
                        + pim_type + "', '" + name + "', '" + value
                        + "' WHERE NOT EXISTS(SELECT 1 FROM AccountAttributes WHERE account_key="
                        + accountKey + " AND pim_type='" + pim_type + "' AND name='" + name + "')";

                try {
                    db.execSQL(queryString);
                } catch (SQLException e) {
                    Logger2.logError("AccountProviderDBHelper", e,
                            "Failed to modify attribute %s for account %s (tried to set it to %s)",
                            name, accountKey, value);
                }
            }
        }

        /**
         * Uses the same insert-if-absent pattern as setFontAttributes under pim_type OutOfOffice,
         * but the value is placed in the SQL without quotes, so each map value must already be an
         * SQL literal. The defaults provide 0 as a bare number and '' for empty bodies. Every
         * value must be a String, or the cast throws ClassCastException.
         */
        private void setOutOfOfficeAttributes(SQLiteDatabase db, String accountKey,
                HashMap<String, Object> attributes) {

            String pim_type = "OutOfOffice";

            // Now set attributes
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                String name = entry.getKey();
                String value = (String) entry.getValue();

                // Insert the attribute as part of an Upgrade
                String queryString = "INSERT INTO AccountAttributes"
                        + " (account_key, pim_type, name, value)" + " SELECT " + accountKey + ", '"
                        + pim_type + "', '" + name + "', " + value
                        + " WHERE NOT EXISTS(SELECT 1 FROM AccountAttributes WHERE account_key="
                        + accountKey + " AND pim_type='" + pim_type + "' AND name='" + name + "')";

                try {
                    db.execSQL(queryString);
                } catch (SQLException e) {
                    Logger2.logError("AccountProviderDBHelper", e,
                            "Failed to modify attribute %s for account %s (tried to set it to %s)",
                            name, accountKey, value);
                }
            }
        }

        /**
         * Prints the row count and then one line per row. value goes through getColumnAsString
         * because it can hold text, an integer, a blob or NULL. An exception while reading is
         * printed instead of thrown, and the cursor is closed in every case.
         */
        private void dumpAttributes(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase mDatabase) {
            final String[] COLUMNS = {"account_key", "name", "value"};
            String tablename = "AccountAttributes";
            Cursor c = mDatabase.query(tablename,
                    COLUMNS,
                    null, null, null, null, null);
            if (c != null) {
                try{
                    writer.printf("Dumping %s: %d rows\n", tablename, c.getCount());
                    while(c.moveToNext()) {
                        writer.printf(" %s=%d, %s=%s, %s=%s\n",
                                COLUMNS[0], c.getLong(0),
                                COLUMNS[1], c.getString(1),
                                COLUMNS[2], getColumnAsString(c, 2));
                    }
                } catch(Exception e) {
                    writer.printf("Dumping execption %s", e.getMessage());
                } finally {
                    c.close();
                }
            }
        }

        /**
         * capabilities is read with getLong because the flag values that the upgrade steps OR in
         * are larger than the int range.
         */
        private void dumpAccounts(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase mDatabase) {
            final String[] COLUMNS = {"_id", "type", "capabilities", "status"};
            String tablename = "Accounts";
            Cursor c = mDatabase.query(tablename,
                    COLUMNS,
                    null, null, null, null, null);
            if (c != null) {
                try{
                    writer.printf("Dumping %s: %d rows\n", tablename, c.getCount());
                    while(c.moveToNext()) {
                        writer.printf(" %s=%d, %s=%s, %s=%d, %s=%d\n",
                                COLUMNS[0], c.getLong(0),
                                COLUMNS[1], c.getString(1),
                                COLUMNS[2], c.getLong(2),
                                COLUMNS[3], c.getInt(3));
                    }
                } catch(Exception e) {
                    writer.printf("Dumping execption %s", e.getMessage());
                } finally {
                    c.close();
                }
            }
        }

        /**
         * Formats a value by its stored SQLite type: text unchanged, integers as decimal, and
         * fixed placeholders for NULL and blobs, so blob bytes are never printed. A REAL value
         * falls through to the default branch.
         */
        private String getColumnAsString(Cursor c, int index) {
            switch(c.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    return "NULL DATA";
                case Cursor.FIELD_TYPE_STRING:
                    return c.getString(index);
                case Cursor.FIELD_TYPE_INTEGER:
                    return "" + c.getLong(index);
                case Cursor.FIELD_TYPE_BLOB:
                    return "BLOB DATA";
                default:
                    return "UNKNOWN DATA";
            }
        }

        /**
         * Writes the base class output first, then Accounts, then AccountAttributes.
         */
        @Override
        public void dump(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase db) {
            super.dump(fd, writer, args, db);
            dumpAccounts(fd, writer, args, db);
            dumpAttributes(fd, writer, args, db);
        }

        @Override
        public void onDatabaseReset(SQLiteDatabase db, int oldVersion) {
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the current schema in one pass instead of running the upgrade steps. Accounts
            // is created first because the trigger-creating calls below define triggers on it, and
            // SQLite refuses to create a trigger on a table that does not exist.
            Logger2.log("AccountProviderDBHelper", "Creating AccountProvider database");
            createAccountsTable(db);
            createAccountAttributesTable(db);

            // Global attributes table was added in version 4.
            createGlobalAttributesTable(db);

            // Delegates table was added in version 25.
            createDelegatesTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * Passes the same schema twice, so recreateTable takes its single-copy path and renames
         * TEMP_V3_AccountAttributes back. The account_delete trigger is defined on Accounts, so
         * dropping AccountAttributes leaves it in place.
         */
        void upgradeToVersion3(SQLiteDatabase db) {

            String tableName = "AccountAttributes";
            String tableSchema = " "
                    + "(_id integer primary key autoincrement, "
                    + "pim_type text, "
                    + "name text, "
                    + "value blob, "
                    + "account_key integer, "
                    + "UNIQUE (account_key, name, value) ON CONFLICT REPLACE);";

            AccountSchema.recreateTable(db, 3, tableName, tableSchema, tableSchema);
        }

        void upgradeToVersion4(SQLiteDatabase db) {
            // Global attributes table was added in version 4.
            AccountSchema.createGlobalAttributesTable(db);
        }

        /**
         * SQLite does not allow adding a NOT NULL column without a default, so DEFAULT 0 is
         * required here, and existing rows read 0.
         */
        void upgradeToVersion5(SQLiteDatabase db) {
            // Add the show_splat column
            db.execSQL("ALTER TABLE "
                    + "Accounts"
                    + " ADD COLUMN "
                    + "show_splat INTEGER NOT NULL DEFAULT 0"
            );
        }

        /**
         * Overwrites every Notifications LedColour row of every account, whatever value it held
         * before.
         */
        void upgradeToVersion6(SQLiteDatabase db) {
            // Update LedColour notification attributes
            db.execSQL("UPDATE "
                    + "AccountAttributes"
                    + " SET value = -256 WHERE name = 'LedColour' AND pim_type = 'Notifications'"
            );
        }

        /**
         * Only HeadsUp rows that hold 2 change; all other HeadsUp values are kept.
         */
        void upgradeToVersion7(SQLiteDatabase db) {
            // We need to replace the "heads up" mode of "2" with the value "0".
            db.execSQL("UPDATE "
                    + "AccountAttributes" +
                    " SET value = 0 "
                    + "WHERE " + "name" + " = 'HeadsUp' AND value = 2 AND pim_type = 'Notifications'"
            );
        }

        /**
         * The subquery gives the _id of the account with that name. If no such account exists it
         * gives NULL, account_key = NULL matches no row, and nothing changes. pim_type is not
         * checked here.
         */
        void upgradeToVersion8(SQLiteDatabase db) {
            // Set the LedColour notification attributes of the Snooze account to -1
            db.execSQL("UPDATE "
                    + "AccountAttributes"
                    + " SET value = -1 WHERE name = 'LedColour' AND account_key = "
                    + "(SELECT _id FROM Accounts WHERE name = 'com.garrobex.notification.snooze')"
            );

        }

        /**
         * Finds EAS accounts through their AccountSubType attribute row and adds the default
         * OutOfOffice attributes to each one. The query is not distinct, so an account with
         * several matching rows is visited more than once; the NOT EXISTS guard in
         * setOutOfOfficeAttributes makes the repeat visits add nothing.
         */
        void upgradeToVersion9(SQLiteDatabase db) {
            // Initialize EAS Accounts with Out of Office Attributes

            String vendorName = "com.garrobex.eas";
            String tablename = "AccountAttributes";

            HashMap<String, Object> OOOAttributes = defaultOutOfOfficeAttributes();
            final String accountKeyWhereClause = String.format("%s=? AND %s=?", "name", "value");
            String[] selectionArgs = new String[2];
            selectionArgs[0] = "AccountSubType";
            selectionArgs[1] = vendorName;

            Cursor c = db.query(false, tablename, new String[] {
                    "account_key"
            }, accountKeyWhereClause, selectionArgs, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        // getString returns null for a NULL account_key; such rows and empty keys
                        // are skipped so no attribute is written without an owner.
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        setOutOfOfficeAttributes(db, accountKey, OOOAttributes);
                    }
                } finally {
                    c.close();
                }
            }
        }

        void upgradeToVersion10(SQLiteDatabase db) {
            // Add the application_icon_res_name column
            db.execSQL("ALTER TABLE " + "Accounts" + " ADD COLUMN application_icon_res_name TEXT");
        }

        /**
         * The bitwise OR sets one flag on unified email accounts without clearing any other
         * capability bits, so running this twice gives the same value.
         */
        void upgradeToVersion11(SQLiteDatabase db) {
            // Add a capability flag to the unified email account
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET capabilities = capabilities | 549755813888 "
                    + "WHERE type = 'com.garrobex.email.unified';"
            );
        }

        /**
         * Renames one account type; upgradeToVersion13 reverses this rename and upgradeToVersion15
         * applies it again.
         */
        void upgradeToVersion12(SQLiteDatabase db) {
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.facebook.katana' "
                    + "WHERE type = 'com.facebook.auth.login';"
            );
        }

        /**
         * Reverses upgradeToVersion12 and renames a second type. The two statements match
         * different type values, so their order does not matter.
         */
        void upgradeToVersion13(SQLiteDatabase db) {
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.facebook.auth.login' "
                    + "WHERE type = 'com.facebook.katana';"
            );

            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.twitter.android.auth.login' "
                    + "WHERE type = 'com.twitter.android';"
            );
        }

        /**
         * The schema lacks the automatic_add_addresses columns because upgradeToVersion19 adds
         * them later; it must match the version 13 table column for column, since recreateTable
         * copies by position.
         */
        void upgradeToVersion14(SQLiteDatabase db) {
            // Switch the conflict clause of the Accounts table from REPLACE to ROLLBACK
            String accountsTableSchema = " "
                    + "(_id integer primary key, " + "display_name text, " + "name text, "
                    + "type text, " + "cp_authority text, " + "status integer, "
                    + "capabilities integer, " + "package_name text, "
                    + "application_name text, " + "application_icon integer, "
                    + "description text, " + "profile_id integer, "
                    + "local_acct_id integer, " + "color integer, "
                    + "show_splat integer not null default 0, "
                    + "application_icon_res_name text, "
                    + "UNIQUE (name COLLATE NOCASE, "
                    + "type COLLATE NOCASE) %s" + ");";

            // REPLACE then ROLLBACK makes recreateTable take its two-copy path. Copying first into
            // the REPLACE table collapses any name/type pairs that match case-insensitively into
            // the row inserted last, so the copy into the ROLLBACK table cannot hit a conflict.
            recreateTable(db, 14, "Accounts", String.format(Locale.US, accountsTableSchema, "ON CONFLICT REPLACE"), String.format(Locale.US, accountsTableSchema, "ON CONFLICT ROLLBACK"));

            // Dropping Accounts also dropped its account_delete trigger, so create it again.
            db.execSQL("create trigger account_delete before delete on Accounts begin delete from AccountAttributes where account_key=old._id; end");
        }

        /**
         * Reverses both renames from upgradeToVersion13 and renames a third type, so a database
         * that passed through versions 12, 13 and 15 ends with the types set here.
         */
        void upgradeToVersion15(SQLiteDatabase db) {
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.facebook.katana' "
                    + "WHERE type = 'com.facebook.auth.login';"
            );
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.twitter.android' "
                    + "WHERE type = 'com.twitter.android.auth.login';"
            );

            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET type = 'com.skype.raider' "
                    + "WHERE type = 'com.skype.contacts.sync';"
            );
        }

        /**
         * Sets capabilities outright instead of using OR, replacing any flags the matching
         * accounts already had.
         */
        void upgradeToVersion16(SQLiteDatabase db) {
            //Update BBM capabilities
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET capabilities = 134217728 "
                    + "WHERE type = 'com.bbm';"
            );
        }

        /**
         * ORs the same single flag into each listed account type, keeping their other capability
         * bits.
         */
        void upgradeToVersion17(SQLiteDatabase db) {
            //Update third-party accounts capabilities
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET capabilities = capabilities | 4398046511104 "
                    + "WHERE type IN ("
                    + "'com.facebook.katana', "
                    + "'com.linkedin.android', "
                    + "'com.whatsapp', "
                    + "'com.twitter.android', "
                    + "'com.pinterest', "
                    + "'com.skype.raider', "
                    + "'com.instagram.android', "
                    + "'com.Slack', "
                    + "'com.viber.voip', "
                    + "'com.facebook.orca');"
            );
        }

        void upgradeToVersion18(SQLiteDatabase db) {
            // Keep the call group account only where at most one subscription can be active
            if (SubscriptionManager.from(context).getActiveSubscriptionInfoCountMax() == 1) {
                db.execSQL("UPDATE "
                        + "Accounts"
                        + " SET capabilities = capabilities | 4398046511104 "
                        + "WHERE type = 'vnd.android.cursor.dir/vnd.blackberry.callGroup';"
                );
            } else {
                db.execSQL("DELETE FROM "
                        + "Accounts"
                        + " WHERE type = 'vnd.android.cursor.dir/vnd.blackberry.callGroup';"
                );
            }
        }

        void upgradeToVersion19(SQLiteDatabase db) {
            // Add an "automatic_add_addresses_field_type" INTEGER and an "automatic_add_addresses_list" TEXT
            // column to accounts table
            db.execSQL("ALTER TABLE " + "Accounts" + " ADD COLUMN automatic_add_addresses_field_type INTEGER");
            // Both new columns are nullable and have no default, so existing accounts read NULL
            // for them.
            db.execSQL("ALTER TABLE " + "Accounts" + " ADD COLUMN automatic_add_addresses_list TEXT");
        }

        void upgradeToVersion20(SQLiteDatabase db) {
            // Deletes call group accounts whatever upgradeToVersion18 decided for them; their
            // AccountAttributes rows go too through the account_delete trigger.
            db.execSQL("DELETE FROM "
                    + "Accounts"
                    + " WHERE type = 'vnd.android.cursor.dir/vnd.blackberry.callGroup';"
            );
        }

        void upgradeToVersion21(SQLiteDatabase db) {
            // Initialize EAS, IMAP and POP3 Accounts with Font Attributes

            String pimType = "com.garrobex.eas";
            String imapType = "com.garrobex.email.imap";
            String pop3Type = "com.garrobex.email.pop3";

            String tablename = "AccountAttributes";

            HashMap<String, String> FontAttributes = defaultFontAttributes();
            // Produces name=? AND (value=? OR value=? OR value=?), which matches AccountSubType
            // rows whose value is any one of the three account types listed below.
            final String typeWhereClause = String.format(Locale.ROOT, "%s=? AND (%s=? OR %s=? OR %s=?)", "name", "value", "value", "value");
            String[] selectionArgs = {
                    "AccountSubType", pimType, imapType, pop3Type
            };

            Cursor c = db.query(false, tablename, new String[] {
                    "account_key"
            }, typeWhereClause, selectionArgs, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        setFontAttributes(db, accountKey, FontAttributes);
                    }
                } finally {
                    c.close();
                }
            }
        }

        /**
         * Uses the same AccountSubType lookup as upgradeToVersion9 and passes each account key
         * found to setAccountCapability.
         */
        void upgradeToVersion22(SQLiteDatabase db) {
            // Explicitly add the capability flag for all EAS accounts

            String pimType = "com.garrobex.eas";
            String tablename = "AccountAttributes";

            final String typeWhereClause = String.format("%s=? AND %s=?", "name", "value");
            String[] selectionArgs = {"AccountSubType", pimType};

            Cursor c = db.query(false, tablename, new String[] {
                    "account_key"
            }, typeWhereClause, selectionArgs, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        setAccountCapability(db, accountKey);
                    }
                } finally {
                    c.close();
                }
            }

        }

        /**
         * OR keeps the account's other bits. The key is compared as a quoted string, which SQLite
         * converts to a number before comparing because _id has integer affinity, so '12' still
         * matches row 12.
         */
        private void setAccountCapability(SQLiteDatabase db, String accountKey) {
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET capabilities = capabilities | 35184372088832 "
                    + "WHERE _id = '"
                    + accountKey
                    + "';"
            );

        }

        /**
         * Repeats the call group deletion from version 20 before removing SMS conversation
         * accounts; deleting rows that are already gone has no effect.
         */
        void upgradeToVersion23(SQLiteDatabase db) {

            upgradeToVersion20(db);

            // Remove SMS conversation accounts
            db.execSQL("DELETE FROM "
                    + "Accounts"
                    + " WHERE type = 'vnd.android-dir/mms-sms-conversation';"
            );
        }

        void upgradeToVersion24(SQLiteDatabase db) {
            // Add a capability flag to Twitter accounts
            final String pimType = "com.twitter.android";
            // ORs one flag into every account of a single type, keeping the other bits.
            db.execSQL("UPDATE "
                    + "Accounts"
                    + " SET capabilities = capabilities | "
                    + "70368744177664"
                    + " WHERE type = '" + pimType + "'");
        }

        /**
         * Delegates and its trigger are created before any rows are touched. Each EWS account then
         * gets a DelegateManagementSyncStatus attribute with the value '0'.
         */
        void upgradeToVersion25(SQLiteDatabase db) {
            // Create one delegate management sync status row per EWS account
            // in AccountAttributes.

            // Delegates table was added in version 25.
            createDelegatesTable(db);

            String pimType = "com.garrobex.ews";

            String tablename = "AccountAttributes";
            final String typeWhereClause = String.format("%s=? AND %s=?", "name", "value");
            String[] selectionArgs = {"AccountSubType", pimType};
            Cursor c = db.query(false, tablename, new String[] {
                    "account_key"
            }, typeWhereClause, selectionArgs, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        // The VALUES list is positional in the column order _id, pim_type, name,
                        // value, account_key. NULL for _id lets AUTOINCREMENT assign it, and
                        // because of the UNIQUE triple with REPLACE, inserting the same row again
                        // overwrites it instead of adding a duplicate.
                        db.execSQL("INSERT INTO "
                                + tablename
                                + " VALUES(NULL, 'delegate_management','DelegateManagementSyncStatus','0','"
                                + accountKey
                                + "');");
                    }
                } finally {
                    c.close();
                }
            }

        }

        /**
         * Reads both EWS settings for every account id with Long.MIN_VALUE as the not-set default.
         * Only when both are set are both written back as Long.MIN_VALUE, the same value this
         * method treats as unset. An exception for one account is logged and the loop continues;
         * an exception from the query itself is logged and ends the step.
         */
        void upgradeToVersion26(SQLiteDatabase db) {
            // Clear the EWS folder sync and config markers of accounts that have both set
            try (Cursor c = db.query(true, "Accounts", new String[] { "_id"}, null, null, null, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    try {
                        long accountId = c.getLong(0);
                        long lastFolderSync = SettingsStore.readLongSetting(context, accountId,
                                "__last_folder_sync__", Long.MIN_VALUE, "ews");
                        long lastConfig = SettingsStore.readLongSetting(context, accountId,
                                "__last_config__", Long.MIN_VALUE, "ews");
                        if (lastFolderSync != Long.MIN_VALUE && lastConfig != Long.MIN_VALUE) {
                            SettingsStore.saveLongSetting(context, accountId,
                                    "__last_config__", Long.MIN_VALUE, "ews");
                            SettingsStore.saveLongSetting(context, accountId,
                                    "__last_folder_sync__", Long.MIN_VALUE, "ews");
                            }
                    } catch (Exception e) {
                        Logger2.log(Logger2.DEFAULT_TAG, "Exception before upgrading NoteSchema to v9");
                    }
                }
            } catch (Exception e) {
                Logger2.log(Logger2.DEFAULT_TAG, "Exception before upgrading NotesSchema to v9");
            }
        }

        /**
         * Not distinct, so an account with several delegate rows triggers several inserts. Each
         * insert carries the same (account, syncReadState, 1) triple, and REPLACE keeps a single
         * row. upgradeToVersion28 deletes all of these rows.
         */
        void upgradeToVersion27(SQLiteDatabase db) {
            // Create one syncReadState row per delegate account in AccountAttributes.

            String pimType = "delegate";

            String tablename = "AccountAttributes";
            final String typeWhereClause = String.format(Locale.ROOT, "%s=?", "pim_type");
            String[] selectionArgs = {pimType};
            Cursor c = db.query(false, tablename, new String[]{
                    "account_key"
            }, typeWhereClause, selectionArgs, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        db.execSQL("INSERT INTO "
                                + tablename
                                + " VALUES(NULL, 'delegate','syncReadState',1,'"
                                + accountKey
                                + "');");
                    }
                } finally {
                    c.close();
                }
            }
        }

        /**
         * The delete runs first so that every syncReadState row, including those from version 27,
         * is gone before the new AutoMarkRead rows are added.
         */
        void upgradeToVersion28(SQLiteDatabase db) {
            // Cleanup obsolete records inserted into AccountAttributes
            db.execSQL("DELETE FROM " + "AccountAttributes" + " WHERE name = 'syncReadState';");

            // Create one row per account in AccountAttributes to enable
            // mark read
            String attributesTable = "AccountAttributes";
            // Distinct, so each account that has an AccountSubType attribute gets exactly one
            // AutoMarkRead = 1 row under pim_type Email.
            Cursor c = db.query(true, attributesTable, new String[] {"account_key"},
                    "name=?", new String[] {"AccountSubType"}, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String accountKey = c.getString(0);
                        if (TextUtils.isEmpty(accountKey)) {
                            continue;
                        }

                        db.execSQL("INSERT INTO " + attributesTable
                                + " VALUES(NULL, 'Email','AutoMarkRead',1,'" + accountKey + "');");
                    }
                } finally {
                    c.close();
                }
            }
        }

        void upgradeToVersion29(SQLiteDatabase db){
            // store default value in settings for turn on user contact for all existing accounts
            try (Cursor c = db.query(true, "Accounts", new String[] { "_id"}, null, null, null, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    try {
                        long accountId = c.getLong(0);
                        SettingsStore.saveIntSetting(context, accountId, "__enable_user_contacts__", 1, "ews");
                    } catch (Exception e) {
                        Logger2.log(Logger2.DEFAULT_TAG, "Exception before upgrading to v29");
                    }
                }
            } catch (Exception e) {
                Logger2.log(Logger2.DEFAULT_TAG, "Exception before upgrading to v29");
            }

        }

        /**
         * Builds the OutOfOffice defaults as SQL literals for setOutOfOfficeAttributes: numbers as
         * bare digits from %d, and the bodies as the two-character literal '' so they are stored
         * as empty text. The map is typed Object, but every value must be a String.
         */
        private HashMap<String, Object> defaultOutOfOfficeAttributes() {
            HashMap<String, Object> outOfOfficeAttributes = new HashMap<String, Object>();

            outOfOfficeAttributes.put("OutOfOfficeSyncStatus", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeState", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeStartTime", String.format("%d", 0L)); // Long value
            outOfOfficeAttributes.put("OutOfOfficeEndTime", String.format("%d", 0L)); // Long value

            outOfOfficeAttributes.put("OutOfOfficeMsgInternalEnabled", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgInternalType", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgInternalBody", "''");

            outOfOfficeAttributes.put("OutOfOfficeMsgExternalKnownEnabled", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgExternalKnownType", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgExternalKnownBody", "''");

            outOfOfficeAttributes.put("OutOfOfficeMsgExternalUnknownEnabled", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgExternalUnknownType", String.format("%d", 0));
            outOfOfficeAttributes.put("OutOfOfficeMsgExternalUnknownBody", "''");

            return outOfOfficeAttributes;
        }

        /**
         * Plain text values that setFontAttributes wraps in quotes. "" + Color.BLACK writes the
         * signed int -16777216 as decimal text.
         */
        private HashMap<String, String> defaultFontAttributes() {
            HashMap<String, String> fontAttributes = new HashMap<String, String>();

            fontAttributes.put("FontFamily", "None");
            fontAttributes.put("FontSize", "None");

            fontAttributes.put("TextColorNewMail", "" + Color.BLACK);
            fontAttributes.put("TextColorReplyOrForwardMail", "" + Color.BLACK);

            return fontAttributes;
        }
    }

}
