/*
 * Defines and maintains the SQLite schema of the analytics store, and saves contacts into it. The
 * nested helper opens the database at schema version 12 and builds every table, index, view and
 * trigger in one pass when the database is created. Its upgradeToVersionN methods each move an
 * older schema forward by one step, and both paths must end with the same tables and columns.
 * Contacts live in AnalyticsContact and are copied into an external-content FTS4 index only by
 * triggers, so every write to that table keeps search in step with no extra code. Custom
 * notifications are tied to user rules by name, also through triggers, and saveContact inserts a
 * contact or renames it, keyed by address and address category.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.common.UnifiedEmailConfig;
import com.garrobex.pimbase.database.PimDatabaseHelper;

/**
 * Stores and updates the information related to the analytics feature. This
 * includes contacts, ...
 *
 */
public final class AnalyticsDatabase {
    private static final String tag = UnifiedEmailConfig.getAppName();

    /**
     * Helper that owns database creation and the step-by-step schema upgrades. It works on top of
     * PimDatabaseHelper, which receives the name and version given below.
     */
    protected static class DatabaseHelper extends PimDatabaseHelper {
        /**
         * Kept so that onCreate can pass it to the static table builders that take a context.
         */
        private final Context context;

        public DatabaseHelper(final Context context, final String databaseName) {
            // Version 12 matches the highest upgradeToVersionN step below. onCreate must therefore
            // build the schema exactly as it stands after upgradeToVersion12, including columns
            // and triggers that older databases only get through upgrades.
            super(context, databaseName, null, 12);
            this.context = context;
        }

        /**
         * Builds the final schema directly, so a new database never runs the upgrade steps. Order
         * matters here: CREATE TRIGGER ... ON a table fails if that table does not exist yet.
         * UserCreatedRule must therefore be created before CustomNotifications, whose triggers
         * fire on rule inserts and deletes.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            /* The analytics feature stores and updates the information from
             * most recently used email addresses.
             */

            AnalyticsDatabase.createAnalyticsContactTable(context, db);
            // The FTS table is created right after the contact table whose triggers write to it.
            // It must exist before the first contact row is inserted, or those triggers have
            // nowhere to write.
            AnalyticsDatabase.createContactFts(context, db);

            /* Component use.
             */
            AnalyticsDatabase.createComponentUseTable(db);

            /* Key - Values.
             */
            AnalyticsDatabase.createKeyValueTable(db);

            /**
             * Recent contacts.
             */
            AnalyticsDatabase.createRecentContactTable(db);

            /* User created rules.
             */
            AnalyticsDatabase.createUserCreatedRuleTable(db);

            /* Messages to process.
             */
            AnalyticsDatabase.createMessageToProcessTable(db);

            /*
             * Blacklist of emails.
             */
            AnalyticsDatabase.createEmailBlacklistTable(db);

            /*
             * RecentContactView combines RecentContact and AnalyticsContact
             * Adds an extra column "blacklisted"
             */
            AnalyticsDatabase.createRecentContactView(db);

            /* CustomNotifications.
             */
            AnalyticsDatabase.createCustomNotificationsTable(db);

            /* Meeting history.
            */
            AnalyticsDatabase.createMeetingHistoryTable(db);

            /* FPT tables
             */
            AnalyticsDatabase.createFptTables(db);
        }

        @Override
        public void onDatabaseReset(final SQLiteDatabase db, final int oldVersion) {
        }

        /**
         * Adds three nullable INTEGER rule columns, one statement each, because SQLite's ALTER
         * TABLE adds a single column per statement. Rules that already exist get NULL in all
         * three.
         */
        public void upgradeToVersion3(final SQLiteDatabase db) {
            db.execSQL("ALTER TABLE UserCreatedRule" + " ADD COLUMN "
                    + "folder_id" + " INTEGER" + ";");
            db.execSQL("ALTER TABLE UserCreatedRule" + " ADD COLUMN "
                    + "sent_only_to_me" + " INTEGER" + ";");
            db.execSQL("ALTER TABLE UserCreatedRule" + " ADD COLUMN "
                    + "has_attachment" + " INTEGER" + ";");
        }

        public void upgradeToVersion4(final SQLiteDatabase db) {
            // SQLite only allows adding a NOT NULL column when the column has a non-null default.
            // DEFAULT '' meets that rule and fills '' into every existing ComponentUse row.
            db.execSQL("ALTER TABLE ComponentUse" + " ADD COLUMN "
                    + "account_mime_type" + " " + "TEXT DEFAULT ''"
                    + " " + "NOT NULL" + ";");
        }

        /**
         * Creates CustomNotifications without is_level_one and rule_id. Version 6 adds the first
         * of these, and version 10 rebuilds the table to add the second.
         */
        public void upgradeToVersion5(final SQLiteDatabase db) {
            /* The database table which stores notification info.
             */
            db.execSQL("CREATE TABLE CustomNotifications" + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + "name TEXT UNIQUE NOT NULL"
                    + "," + "enabled INTEGER"
                    + "," + "notification_uri TEXT"
                    + "," + "heads_up INTEGER"
                    + "," + "vibrate INTEGER"
                    + "," + "led_color INTEGER"
                    + "," + "intrusive INTEGER" + ");");
        }

        /**
         * The new column is nullable, so notifications that already exist read NULL for
         * is_level_one until they are written again.
         */
        public void upgradeToVersion6(final SQLiteDatabase db) {
            /* The database table which stores notification info.
             */
            db.execSQL("ALTER TABLE CustomNotifications" + " ADD COLUMN "
                    + "is_level_one" + " INTEGER" + ";");
        }

        public void upgradeToVersion7(final SQLiteDatabase db) {
            // The FPT statements all use IF NOT EXISTS, so this step does no harm if any of those
            // tables or indexes is already present.
            createFptTables(db);
        }

        public void upgradeToVersion8(final SQLiteDatabase db) {
            // Also uses IF NOT EXISTS, for the same reason as the FPT step above.
            createMeetingHistoryTable(db);
        }

        /**
         * Empties the recent and known contact lists. Each deleted AnalyticsContact row fires the
         * before-delete trigger, which also removes that row's entry from the FTS index.
         */
        public void upgradeToVersion9(final SQLiteDatabase db) {
            db.execSQL("DELETE FROM " + "RecentContact");
            db.execSQL("DELETE FROM " + "AnalyticsContact");
        }

        /**
         * Rebuilds CustomNotifications in four steps: create a copy with rule_id, copy the rows
         * across, drop the old table, rename the copy. rule_id is NOT NULL DEFAULT 0, and 0 means
         * the notification is not linked to any rule.
         */
        public void upgradeToVersion10(final SQLiteDatabase db) {
            /* create new table */
            /* The database table which stores notification info.
             */
            db.execSQL("CREATE TABLE TEMP_CustomNotifications" + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + "name TEXT UNIQUE NOT NULL"
                    + "," + "enabled INTEGER"
                    + "," + "notification_uri TEXT"
                    + "," + "heads_up INTEGER"
                    + "," + "vibrate INTEGER"
                    + "," + "led_color INTEGER"
                    + "," + "is_level_one INTEGER"
                    + "," + "intrusive INTEGER"
                    + "," + "rule_id INTEGER NOT NULL DEFAULT 0"
                    + ")");

            /* copy data */
            db.execSQL("INSERT INTO TEMP_CustomNotifications" + " SELECT" + " n."
                    + "_id" + ", n."
                    + "name" + ", n."
                    + "enabled" + ", n."
                    + "notification_uri" + ", n."
                    + "heads_up" + ", n."
                    + "vibrate" + ", n."
                    + "led_color" + ", n."
                    + "is_level_one" + ", n."
                    + "intrusive" + ",r."
                    + "_id" + " FROM"
                    + " CustomNotifications AS n INNER JOIN UserCreatedRule AS r ON n."
                    + "name" + "=r."
                    + "name");

            /* drop old table */
            db.execSQL("DROP TABLE CustomNotifications");

            /* rename temp table to new name */
            db.execSQL("ALTER TABLE TEMP_CustomNotifications RENAME TO CustomNotifications");

            // Dropping the old table also dropped any triggers attached to it. These three
            // triggers are therefore created only after the rename, and they match those made by
            // createCustomNotificationsTable. This one deletes every notification whose rule_id
            // equals the id of a rule that was just deleted.
            db.execSQL("create trigger notification_delete_trigger after delete on "
                    + "UserCreatedRule" + " begin delete from "
                    + "CustomNotifications" + " where "
                    + "rule_id" + "=old."
                    + "_id" + "; end");

            // When a rule is inserted, any notification that already carries the same name is
            // linked to it. This covers a notification that was saved before its rule existed.
            db.execSQL("create trigger notification_rule_mapping_insert_trigger after insert on "
                    + "UserCreatedRule" + " begin UPDATE "
                    + "CustomNotifications" + " SET "
                    + "rule_id" + "=new."
                    + "_id" + " where "
                    + "name" + "=new."
                    + "name" + "; end");

            // Runs only for a new notification saved with rule_id 0. The aggregate subquery always
            // returns exactly one row, so a name with no matching rule yields 0 through the CASE
            // rather than NULL, which the NOT NULL column would reject. Rule names are UNIQUE, so
            // at most one rule can match. For example, a new notification named "Boss" with a rule
            // "Boss" of _id 7 gets rule_id 7.
            db.execSQL("create trigger notification_rule_mapping_notif_insert_trigger after insert on "
                    + "CustomNotifications"
                    + " when new."
                    + "rule_id"
                    + "=0"
                    + " begin UPDATE "
                    + "CustomNotifications"
                    + " SET "
                    + "rule_id"
                    + " = (SELECT CASE WHEN COUNT(*) IS 0 THEN 0 ELSE "
                    + "_id"
                    + " END from "
                    + "UserCreatedRule"
                    + " where "
                    + "name"
                    + "=new."
                    + "name"
                    + " LIMIT 1) where "
                    + "_id"
                    + " = new."
                    + "_id"
                    + "; end");
        }

        public void upgradeToVersion11(final SQLiteDatabase db) {
            // For an external-content FTS4 table, old tokens must be removed while the content row
            // still holds its old values, so the delete runs BEFORE the update. The existing
            // after-update trigger then inserts the new values under the same docid.
            db.execSQL("CREATE TRIGGER analytics_contact_fts_before_update_trigger"
                    + " BEFORE UPDATE OF " + "address" + ", "
                    + "display_name"
                    + " ON " + "AnalyticsContact"
                    + " BEGIN DELETE FROM " + "AnalyticsContactFts"
                    + " WHERE docid=" + "OLD." + "_id"
                    + "; END");

            // The 'rebuild' command regenerates the whole FTS index from AnalyticsContact. This
            // clears out entries that became wrong when updates ran before the before-update
            // trigger existed.
            db.execSQL("INSERT INTO " + "AnalyticsContactFts" + "("
                    + "AnalyticsContactFts" + ") VALUES('rebuild')");
        }

        public void upgradeToVersion12(final SQLiteDatabase db) {
            // Existing rules get 0 through the default, which keeps the NOT NULL column legal for
            // rows added before this step.
            db.execSQL("ALTER TABLE " + "UserCreatedRule" + " ADD COLUMN "
                    + "treat_as_priority"
                    + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * Saves info for a contact. If the contact already exists, it is updated
     * using info passed in. Otherwise, the contact is created.
     *
     * @param db                 - writable sqllite database.
     * @param contactValueToSave - the contact's address, address category and display name.
     * @param isFullName         - whether the display name of an existing contact may be updated.
     * @return the contact database id saved, or -1.
     */
    public static long saveContact(final SQLiteDatabase db,
            final AnalyticsContactValue contactValueToSave,
            final boolean isFullName) {
        // Address and category together form the lookup key, so without both there is nothing to
        // match or store. -1 is the same value returned when nothing was saved.
        if (contactValueToSave.address == null || contactValueToSave.addressCategory == null) {
            return -1;
        }

        // -1 stays as the marker for "no existing row" until the query below finds one.
        long id = -1;
        String oldDisplayName = null;

        /* Get the contact's id and old display name.
         */
        final String select = "address" + " = ?" +
                " AND " + "address_category" + " = ?";

        // The two values are bound to the two placeholders in this order: address first, then
        // category.
        final String[] selectArguments = {
                contactValueToSave.address, contactValueToSave.addressCategory
        };

        Cursor cursor;
        final String orderings = null;

        // UNIQUE(address, address_category) on the table means this query returns at most one row.
        cursor = db.query("AnalyticsContact",
                new String[] {
                        "_id",
                        "display_name"
                }, select, selectArguments, null, null, orderings);
        try {
            // On a new cursor, moveToNext moves to the first row. Only that row is read, which is
            // enough because of the uniqueness rule above.
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("_id");
                // getColumnIndex returns -1 for a column that is not in the cursor. Skipping it
                // then leaves id at -1, which sends the flow to the insert branch.
                if (columnIndex != -1) {
                    id = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("display_name");
                if (columnIndex != -1) {
                    oldDisplayName = cursor.getString(columnIndex);
                }
            }
        } finally {
            // Closing in finally frees the cursor even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // A null or empty new name never triggers an update, because the else-if branch checks for
        // that first.
        final String displayNames = contactValueToSave.displayName;
        // No row matched the key, so a new contact is inserted. Otherwise the existing row is
        // renamed only when all four conditions in the else-if hold.
        if (id == -1) {
            /* Contact doesn't exist. So add it.
             */
            final ContentValues contactContentValues = new ContentValues();

            contactContentValues.put("display_name",
                    contactValueToSave.displayName);
            contactContentValues.put("address",
                    contactValueToSave.address);
            contactContentValues.put("address_category",
                    contactValueToSave.addressCategory);
            // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected. The
            // after-insert trigger adds the matching FTS entry.
            id = db.insert("AnalyticsContact", null,
                    contactContentValues);
        } else if ((isFullName) && (displayNames != null && displayNames.length() > 0)
                && (!TextUtils.equals(oldDisplayName, contactValueToSave.displayName))
                && shouldUpdateName(oldDisplayName, contactValueToSave.displayName,
                contactValueToSave.address)) {
            // Updates by primary key, so only the single row found above changes. The FTS
            // before-update and after-update triggers fire because display_name is one of their
            // columns.
            final String where = "_id" + "=?";
            final String[] whereArgs = new String[] {
                    String.valueOf(id)
            };

            /* Update contact display name if full name option is enabled
             */
            final ContentValues contactContentValues = new ContentValues();
            contactContentValues.put("display_name",
                    contactValueToSave.displayName);
            db.update("AnalyticsContact", contactContentValues, where,
                    whereArgs);
        }

        // Returns the id found, the id just inserted, or -1.
        return id;
    }

    private static boolean shouldUpdateName(
            String oldName,
            String displayName,
            String address) {
        // The tests are evaluated left to right and stop at the first true one, so
        // oldName.isEmpty() is reached only when the stored name differs from the address and the
        // new name equals the address.
        return TextUtils.equals(oldName, address)
                || !TextUtils.equals(displayName, address)
                || oldName.isEmpty();
    }

    static void createContactFts(final Context context, final SQLiteDatabase database) {
        // An external-content FTS4 table stores only the search index and reads column values from
        // AnalyticsContact, using docid equal to _id. Its column names must therefore match those
        // of the content table, and the triggers below must keep the index in step.
        database.execSQL("CREATE VIRTUAL TABLE " + "AnalyticsContactFts"
                + " USING fts4(" + "content=" + "AnalyticsContact" + ", "
                + "address" + ", "
                + "display_name" + ")");
    }

    /**
     * Create the Contact table.
     *
     * @param context  - app context.
     * @param database - writable sqllite database.
     */
    static void createAnalyticsContactTable(final Context context, final SQLiteDatabase database) {
        /* The database table which stores the email contacts.
         */
        database.execSQL("CREATE TABLE " + "AnalyticsContact" + " ("
                + "_id" + " integer primary key autoincrement, "
                + "display_name" + " TEXT NOT NULL, "
                + "address" + " TEXT NOT NULL, "
                + "address_category" + " TEXT NOT NULL, "
                + "UNIQUE ( "
                + "address" + ", "
                + "address_category"
                + " ) ON CONFLICT ABORT);");

        // Indexes each new contact under docid equal to its _id, so search hits can be joined back
        // to the contact row.
        database.execSQL("CREATE TRIGGER analytics_contact_fts_insert_trigger"
                + " AFTER INSERT"
                + " ON " + "AnalyticsContact"
                + " BEGIN INSERT INTO " + "AnalyticsContactFts"
                + "(docid, " + "address" + ", "
                + "display_name" + ")"
                + " VALUES(" + "NEW." + "_id" + ", "
                + "NEW." + "address" + ", "
                + "NEW." + "display_name" + ")"
                + "; END");

        // Works together with the before-update trigger: that one removes the old tokens, and this
        // one indexes the new address and display name under the same docid. Updates to other
        // columns fire neither trigger.
        database.execSQL("CREATE TRIGGER analytics_contact_fts_update_trigger"
                + " AFTER UPDATE OF " + "address" + ", "
                + "display_name"
                + " ON " + "AnalyticsContact"
                + " BEGIN INSERT INTO " + "AnalyticsContactFts"
                + "(docid, " + "address" + ", "
                + "display_name" + ")"
                + " VALUES(" + "NEW." + "_id" + ", "
                + "NEW." + "address" + ", "
                + "NEW." + "display_name" + ")"
                + "; END");

        // This must run BEFORE the update. The external-content index removes a document by
        // reading its current values from AnalyticsContact, and after the update those values are
        // already the new ones.
        database.execSQL("CREATE TRIGGER analytics_contact_fts_before_update_trigger"
                + " BEFORE UPDATE OF " + "address" + ", "
                + "display_name"
                + " ON " + "AnalyticsContact"
                + " BEGIN DELETE FROM " + "AnalyticsContactFts"
                + " WHERE docid=" + "OLD." + "_id"
                + "; END");

        // Also runs before the delete, for the same reason, because once the row is gone its
        // tokens could no longer be read back to remove them.
        database.execSQL("CREATE TRIGGER analytics_contact_fts_delete_trigger"
                + " BEFORE DELETE ON " + "AnalyticsContact"
                + " BEGIN DELETE FROM " + "AnalyticsContactFts"
                + " WHERE docid=" + "OLD." + "_id" + "; END");
    }

    /**
     * Create the ComponentUse table.
     *
     * @param database - writable sqllite database.
     */
    static void createComponentUseTable(final SQLiteDatabase database) {
        /* The database table which stores component use.
         */
        database.execSQL("CREATE TABLE " + "ComponentUse" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "action" + " TEXT NOT NULL" + ","
                + "mime_type" + " TEXT NOT NULL" + ","
                + "component" + " TEXT NOT NULL" + ","
                + "account_id" + " INTEGER NOT NULL" + ","
                + "contact_id" + " INTEGER NOT NULL" + ","
                + "dorrorel_score" + " INTEGER NOT NULL" + ","
                + "account_mime_type" + " " + "TEXT DEFAULT ''" + " "
                + "NOT NULL" + ");");

        /* The index on the database table which stores component use.
         */
        database.execSQL("CREATE INDEX " + "ComponentUse_IX"
                + " ON " + "ComponentUse"
                + "("
                + "action" + ", "
                + "mime_type"
                + ");");
    }

    /**
     * Create the KeyValue table.
     *
     * @param database - writable sqllite database.
     */
    static void createKeyValueTable(final SQLiteDatabase database) {
        /* The database table which stores key - value information.
         */
        database.execSQL("CREATE TABLE " + "KeyValue" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "key" + " TEXT UNIQUE NOT NULL" + ","
                + "value" + " TEXT NOT NULL" + ");");
    }

    /**
     * Create the Recent Contact table.
     */
    static void createRecentContactTable(final SQLiteDatabase database) {
        // contact_id is UNIQUE, so each contact has at most one recent entry. timestamp defaults
        // to the current Unix time in seconds. hidden defaults to 0, and RecentContactView shows
        // only rows with hidden = 0. In that view, blacklisted is '1' when the contact's address
        // appears in EmailBlacklist, and '0' otherwise.
        database.execSQL("CREATE TABLE " + "RecentContact" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "contact_id" + " INTEGER UNIQUE NOT NULL" + ","
                + "hidden" + " INTEGER DEFAULT 0 NOT NULL" + ","
                + "timestamp"
                + " INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)) NOT NULL" + ","
                + "dorrorel_score" + " INTEGER NOT NULL" + ");");

        /* The index on the database table which stores recent contacts.
       */
        database.execSQL("CREATE INDEX " + "RecentContact_IX" + " ON "
                + "RecentContact"
                + "(" + "contact_id" + ");");
    }

    /*
     * Creates the table used for storing blacklisted emails
     */
    static void createEmailBlacklistTable(final SQLiteDatabase database) {
        /* The database table which stores email blacklist.
         */
        database.execSQL("CREATE TABLE " + "EmailBlacklist" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "email" + " TEXT UNIQUE NOT NULL" + ");");

        /* The index on the database table which stores email blacklist.
        */
        database.execSQL("CREATE INDEX " + "EmailBlacklist_IX" + " ON "
                + "EmailBlacklist"
                + "(" + "email" + ");");
    }

    /**
     * Creates the view used for retrieving a hybrid of both the
     * RecentContact and AnalyticsContact tables.
     */
    static void createRecentContactView(final SQLiteDatabase database) {
        /* Creating the database view which stores recent contacts.
         */
        database.execSQL("CREATE VIEW " + "RecentContactView" + " AS SELECT R."
                + "_id" + ", R."
                + "contact_id" + ", R."
                + "dorrorel_score" + ", A."
                + "display_name" + ", A."
                + "address" + ", A."
                + "address_category" + ", CASE WHEN A."
                + "address" + "=B."
                + "email" + " THEN '1' ELSE '0' END AS "
                + "blacklisted" + " FROM "
                + "RecentContact" + " R JOIN "
                + "AnalyticsContact" + " A LEFT JOIN "
                + "EmailBlacklist" + " B ON B."
                + "email" + "=A."
                + "address" + " WHERE R."
                + "contact_id" + " = A."
                + "_id" + " AND R." + "hidden"
                + " = 0;");
    }

    /**
     * Create the user created rules table.
     *
     * @param database - writable sqllite database.
     */
    static void createUserCreatedRuleTable(final SQLiteDatabase database) {
        /* The database table which stores user created rules.
         */
        database.execSQL("CREATE TABLE " + "UserCreatedRule" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "name" + " TEXT UNIQUE NOT NULL" + ","
                + "account_id" + " INTEGER NOT NULL" + ","
                + "account_name" + " TEXT NOT NULL" + ","
                + "subject" + " TEXT" + ","
                + "sender" + " TEXT" + ","
                + "recipient" + " TEXT" + ","
                + "cc_to_me" + " INTEGER" + ","
                + "enabled" + " INTEGER" + ","
                + "visible" + " INTEGER" + ","
                + "enterprise" + " INTEGER" + ","
                + "importance" + " INTEGER" + ","
                + "is_level_1" + " INTEGER" + ","
                + "sent_directly_to_me" + " TEXT" + "," +
                "folder_id" + " INTEGER" + "," +
                "sent_only_to_me" + " INTEGER" + "," +
                "has_attachment" + " INTEGER" + "," +
                "treat_as_priority" + " INTEGER " +
                "NOT NULL " +
                "DEFAULT 0" + ");");

        /* The index on the database table which stores user created rules.
         */
        database.execSQL("CREATE INDEX " + "UserCreatedRule_IX" + " ON "
                + "UserCreatedRule"
                + "(" + "name" + ", "
                + "account_id"
                + ");");
    }

    /**
     * Create the message to process table.
     *
     * @param database - writable sqllite database.
     */
    static void createMessageToProcessTable(final SQLiteDatabase database) {
        /* The database table which stores message to process.
         */
        database.execSQL("CREATE TABLE " + "MessageToProcess" + " ("
                + "message_id" + " INTEGER" + ","
                + "account_id" + " INTEGER" + "," + "UNIQUE( "
                + "message_id" + ", "
                + "account_id" + ") ON CONFLICT IGNORE );");
    }

    /**
     * Create the custom notifications table.
     *
     * @param database - writable sqllite database.
     */
    static void createCustomNotificationsTable(final SQLiteDatabase database) {
        /* The database table which stores notification info.
         */
        database.execSQL("CREATE TABLE " + "CustomNotifications" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "name" + " TEXT UNIQUE NOT NULL" + ","
                + "enabled" + " INTEGER" + ","
                + "notification_uri" + " TEXT" + ","
                + "heads_up" + " INTEGER" + ","
                + "vibrate" + " INTEGER" + ","
                + "led_color" + " INTEGER" + ","
                + "is_level_one" + " INTEGER" + ","
                + "intrusive" + " INTEGER" + ","
                + "rule_id" + " INTEGER NOT NULL DEFAULT 0" + ")");

        /* delete notification if rule is deleted
         */
        database.execSQL("create trigger notification_delete_trigger after delete on " + "UserCreatedRule" + " begin delete from " + "CustomNotifications" + " where " + "rule_id" + "=old." + "_id" + "; end");

        /* Update rule id on notification if  new rule is inserted
         */
        database.execSQL("create trigger notification_rule_mapping_insert_trigger after insert" + " on " + "UserCreatedRule" + " begin UPDATE " + "CustomNotifications" + " SET " + "rule_id" + "=new." + "_id" + " where " + "name" + "=new." + "name" + "; end");

        /* If rule id = 0 while inserting a notification, update it if a rule by that name is found
        */
        database.execSQL("create trigger notification_rule_mapping_notif_insert_trigger after" + " insert on " + "CustomNotifications" + " when new." + "rule_id" + "=0" + " begin UPDATE " + "CustomNotifications" + " SET " + "rule_id" + " = (SELECT CASE WHEN COUNT(*) IS 0 THEN 0 ELSE " + "_id" + " END from " + "UserCreatedRule" + " where " + "name" + "=new." + "name" + " LIMIT 1) where " + "_id" + " = new." + "_id" + "; end");
    }

    /**
     * Create the meeting responses table.
     *
     * @param database - writable sqllite database.
     */
    static void createMeetingHistoryTable(final SQLiteDatabase database) {
        /* The database table which stores meeting history.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "AnalyticsMeetingHistory" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "UID" + " TEXT NOT NULL" + ","
                + "reccurence_id" + " INTEGER" + ","
                + "timestamp" + " INTEGER NOT NULL" + ","
                + "account_name" + " TEXT NOT NULL" + ","
                + "account_type" + " TEXT NOT NULL" + ","
                + "account_id" + " INTEGER NOT NULL" + ","
                + "uri" + " TEXT" + ","
                + "action_type" + " INTEGER NOT NULL" + ","
                + "source_type" + " INTEGER NOT NULL" + ","
                + "sequence" + " INTEGER" + ","
                + "additional_text" + " TEXT" + ","
                + "dtend" + " INTEGER" + ");");

        /* The index on the database table which stores meeting responses.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "AnalyticsMeetingHistory_IX" + " ON "
                + "AnalyticsMeetingHistory"
                + "(" + "UID" + ","
                + "reccurence_id" + ", "
                + "timestamp" + ", "
                + "account_name" + ", "
                + "account_type" + ", "
                + "account_id"
                + ");");
    }

    /**
     * Create the FPT tables and indices.
     *
     * @param database - writable sqllite database.
     */
    static void createFptTables(final SQLiteDatabase database) {
        /**
         * Create the F node table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptFnode" + "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                "value" + " TEXT UNIQUE COLLATE NOCASE);");

        /* The index on the database table which stores f nodes.
         */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptFnode_IX" + " ON "
                + "FptFnode" + "("
                + "value" + " COLLATE NOCASE, "
                + "_id"
                + ");");

        /* Create the T node table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptTnode" + "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                "time_stamp" + " TIMESTAMP " +
                "DEFAULT(strftime('%s', 'now')));");

        /* The index on the database table which stores timestamps.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptTnode_IX" + " ON "
                + "FptTnode" + "("
                + "time_stamp" + " ASC, "
                + "_id" + " ASC"
                + ");");

        /* Create the links table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptLinks" + "(" +
                "tnode_id" + " INTEGER REFERENCES "
                + "FptTnode" + "(" + "_id"
                + ") ON DELETE CASCADE," +
                "fnode_id" + " INTEGER REFERENCES "
                + "FptFnode" + "(" + "_id"
                + ") ON DELETE CASCADE," +
                "PRIMARY KEY(" + "tnode_id" + ", "
                + "fnode_id" + "));");

        /* The index on the database table which stores links.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptLinks_IX" + " ON "
                + "FptLinks" + "("
                + "fnode_id" + ", "
                + "tnode_id"
                + ");");

        /* Create the T node types table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptTypes" + "(" +
                "tnode_id" + " INTEGER REFERENCES "
                + "FptTnode" + "(" + "_id"
                + ") ON DELETE CASCADE," +
                "type" + " INTEGER NOT NULL," +
                "support" + " INTEGER NOT NULL DEFAULT 0," +
                "UNIQUE(" + "tnode_id" + ", "
                + "type" + "));");

        /* The index on the database table which stores T node types.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptTypes_IX" + " ON "
                + "FptTypes" + "("
                + "type" + ", "
                + "support"
                + ");");

        /* Create the T node accounts table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptAccounts" + "(" +
                "tnode_id" + " INTEGER REFERENCES "
                + "FptTnode" + "(" + "_id"
                + ") ON DELETE CASCADE," +
                "account_id" + " INTEGER NOT NULL," +
                "UNIQUE(" + "tnode_id" + ", "
                + "account_id" + "));");

        /* The index on the database table which stores account ids.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptAccounts_IX" + " ON "
                + "FptAccounts" + "("
                + "account_id"
                + ");");

        /* Create the Y node value table.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FptYVal" + "(" +
                "fnode_id" + " INTEGER REFERENCES "
                + "FptFnode" + "(" + "_id"
                + ") ON DELETE CASCADE," +
                "account_id" + " INTEGER NOT NULL DEFAULT 0," +
                "type" + " INTEGER NOT NULL," +
                "support" + " INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY(" + "fnode_id" + ", "
                + "type" + ", "
                + "account_id" + "));");

        /* The index on the database table which stores Y node values.
        */
        database.execSQL("CREATE INDEX IF NOT EXISTS " + "FptYVal_IX" + " ON "
                + "FptYVal" + "("
                + "fnode_id" + ", "
                + "account_id" + ", "
                + "type" + ", "
                + "support"
                + ");");
    }
}
