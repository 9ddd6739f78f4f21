/*
 * Declares the Tasks database schema as numbered steps on a SchemaBuilder, plus the migration work
 * that rewrites existing rows. createSchema chains the Tasks columns, indexes, triggers and
 * migration callbacks, then adds tag tables, the search tables from createSearchTables and the
 * properties table. createSearchTables hands the search column list to TaskSearchIndex, which also
 * reads textColumnMap when building queries, so both fields must describe the same two text
 * columns. The nested due-date callback relies on the triggers' maximum-value convention for tasks
 * with no due date.
 */
package com.garrobex.task.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

import java.util.HashMap;

import app.db.DeletedRowUtils;
import app.db.PropertiesStore;
import app.db.TagManager;

import db.schema.MigrationCallback;
import db.schema.SchemaBuilder;
import db.schema.SqlPairCallback;

import util.time.DayUtils;

/**
 * Schema class for tasks
 */
public final class TaskSchema implements TaskContract.SchemaDefinition {

    /**
     * Search columns, in this order, shared by the search index definitions in createSearchTables
     * and by TaskSearchIndex; keep them in step with textColumnMap.
     */
    public static final String[] textColumns = new String[]{ "subject",
            "body"
    };
    /**
     * Maps generic search field names to Tasks columns; TaskSearchIndex.prepareQuery passes it to
     * buildQuery, so primary_text resolves to subject and secondary_text to body.
     */
    public static final HashMap<String, String> textColumnMap = new HashMap<>();

    static {
        textColumnMap.put("primary_text", "subject");
        textColumnMap.put("secondary_text", "body");
    }

    /**
     * Registers every Tasks element in one builder chain, each step tagged with the number it
     * applies from. The insert and update triggers replace a due date of 0 or NULL with
     * 9223372036854775807 (Long.MAX_VALUE), so dateless tasks sort after every dated one in
     * utc_due_date_index. The completion trigger fires on any write to complete: 0 stores 0 in
     * completed_date, any other value stores the current time in milliseconds (epoch seconds times
     * 1000), so re-marking a finished task refreshes its timestamp. accountKey and complete are
     * each declared twice, plain INTEGER over one number pair and DEFAULT 0 from the later number.
     */
    public static void createSchema(SchemaBuilder schema, final MigrationCallback callback) {
        // Create the Tasks Table
        schema.createTable(1, "Tasks")
            .addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
            .addColumnFrom(1, "syncServerId", "TEXT")
            .addColumnFrom(1, "dirty", "INTEGER DEFAULT 0")
            .addColumnFrom(1, "deleted", "INTEGER DEFAULT 0")
            .addColumn(1, 3, "accountKey", "INTEGER")
            .addColumnFrom(3, "accountKey", "INTEGER DEFAULT 0")
            .addColumnFrom(1, "mailboxKey", "INTEGER")
            .addColumnFrom(1, "subject", "TEXT")
            .addColumnFrom(1, "importance", "INTEGER DEFAULT 1")
            .addColumnFrom(1, "utc_start_date", "INTEGER")
            .addColumnFrom(1, "start_date", "INTEGER")
            .addColumnFrom(1, "utc_due_date", "INTEGER")
            .addColumnFrom(1, "due_date", "INTEGER")
            .addColumn(1, 4, "complete", "INTEGER")
            .addColumnFrom(4, "complete", "INTEGER DEFAULT 0")
            .addColumnFrom(1, "completed_date", "INTEGER")
            .addColumnFrom(1, "sensitivity", "INTEGER")
            .addColumnFrom(1, "reminder_set", "INTEGER")
            .addColumnFrom(1, "reminder_date", "INTEGER")
            .addColumnFrom(1, "body", "TEXT")
            .addColumnFrom(1, "creation_date", "INTEGER DEFAULT (strftime('%s','now')*1000)")
            .addColumnFrom(8, "rrule", "TEXT")
            .addColumnFrom(8, "rrule_start_date", "INTEGER")
            .addColumnFrom(8, "dead_occur", "INTEGER")
            .addColumnFrom(8, "regenerate", "INTEGER DEFAULT 0")
            .addColumnFrom(12, "tags", "TEXT")
            .addColumnFrom(13, "body_type", "INTEGER DEFAULT 1")
            .addColumnFrom(14, "sync1", "TEXT")
            .addColumnFrom(14, "sync2", "TEXT")
            .addColumnFrom(14, "sync3", "TEXT")
            .addColumnFrom(14, "sync4", "TEXT")
            .addColumnFrom(14, "sync5", "TEXT")
            .addIndex(2, 5, "utc_due_date_index", "ON Tasks" +
                    "(utc_due_date, subject COLLATE NOCASE)")
            .addIndex(5, "utc_due_date_index", "ON Tasks" +
                    "(utc_due_date, subject COLLATE LOCALIZED)")
            .addIndex(2, 5, "importance_index", "ON Tasks" +
                    "(importance DESC, subject COLLATE NOCASE ASC)")
            .addIndex(5, "importance_index", "ON Tasks" +
                    "(importance DESC, subject COLLATE LOCALIZED ASC)")
            .addIndex(2, 5, "subject_index", "ON Tasks" +
                    "(subject COLLATE NOCASE)")
            .addIndex(5, "subject_index", "ON Tasks" +
                    "(subject COLLATE LOCALIZED)")
            .addTrigger(1, "noTimestampUpdateTrigger",
                "AFTER UPDATE OF utc_due_date ON Tasks\n" +
                "FOR EACH ROW \n" +
                "WHEN NEW.utc_due_date = 0 OR NEW.utc_due_date ISNULL\n" +
                "BEGIN \n" +
                "UPDATE Tasks\n" +
                "SET utc_due_date = 9223372036854775807\n" +
                "WHERE _id = NEW._id; END"
            )
            .addTrigger(1, "noTimestampInsertTrigger",
                "AFTER INSERT ON Tasks\n" +
                "FOR EACH ROW \n" +
                "WHEN NEW.utc_due_date = 0 OR NEW.utc_due_date ISNULL\n" +
                "BEGIN \n" +
                "UPDATE Tasks\n" +
                "SET utc_due_date = 9223372036854775807\n" +
                "WHERE _id = NEW._id; END"
            )
            .addTrigger(2, "deleteLocalTrigger",
                    DeletedRowUtils.createDeleteTrigger("_id", "Tasks")
            )
            .addTrigger(7, "completedTimestampTrigger",
                "AFTER UPDATE OF complete ON Tasks\n" +
                "FOR EACH ROW\n" +
                "BEGIN\n" +
                "UPDATE Tasks\n" +
                "SET completed_date = " +
                        "CASE WHEN NEW.complete = 0 THEN 0 ELSE " +
                        "(strftime('%s', 'now') * 1000) END\n" +
                "WHERE _id = OLD._id;\n" +
                "END"
            )
                // Delete the old properties store
            .addConstraint(3, new SqlPairCallback("DROP TABLE IF EXISTS properties", null))
                // Clean up any badly migrated data
            .addConstraint(4, new SqlPairCallback("UPDATE Tasks SET complete" +
                    " = 0 WHERE complete IS NULL", null)
            )
            .addConstraint(9, callback)
            .addConstraint(11, new DueDateUpgradeAction())
            .addConstraint(15, new MigrationCallback() {
                @Override
                public void afterMigration(int version, SQLiteDatabase db) {
                    // Copies each row's mailboxKey into sync2; the statement has no WHERE clause,
                    // so every existing task is rewritten.
                    db.execSQL("Update Tasks SET sync2=mailboxKey");
                }

                @Override
                public void beforeMigration(int version, SQLiteDatabase db) {
                }
            });
        // Create tag tables
        TagManager.createTables(12, schema, "Tasks");

        // Create search tables
        createSearchTables(schema);

        // Registered at step 3, the same number as the constraint that drops the old properties
        // table.
        PropertiesStore.createTable(3, schema);
    }

    /**
     * Truncates stored due dates to the start of their day after the step-11 migration, writing
     * the same value into both utc_due_date and due_date.
     */
    private static class DueDateUpgradeAction implements MigrationCallback {

        @Override
        public void beforeMigration(int version, SQLiteDatabase db) {

        }

        @Override
        public void afterMigration(int version, SQLiteDatabase db) {
            // Any exception, from the query or from a single update, is logged and not rethrown,
            // so a failure here never aborts the schema migration.
            try {
                // Reads every task's id and UTC due date; try-with-resources closes the cursor
                // even when an update throws.
                try (Cursor cursor = db.query("Tasks", new String[] {"_id", "utc_due_date"}, null, null, null, null, null)) {
                    // On an empty table moveToFirst returns false and nothing is updated.
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(0);
                            long dueDateUtc = cursor.getLong(1);
                            long startOfDay;
                            // Dateless tasks keep the maximum value
                            if (dueDateUtc == Long.MAX_VALUE) {
                                startOfDay = dueDateUtc;
                            } else {
                                // Every other date is cut to its day start, so two tasks due at
                                // different times on the same day end up with identical values.
                                startOfDay = DayUtils.startOfDay(dueDateUtc);
                            }

                            // Update this value
                            db.execSQL("UPDATE Tasks" +
                                            " SET utc_due_date = ?, " +
                                            "due_date = ? WHERE _id = ?",
                                    new Object[] {startOfDay, startOfDay, id});
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {
                Logger2.error("DueDateUpgradeAction", ex, "Error running post upgrade script for due dates");
            }
        }
    }

    /**
     * Registers the first search index layout with expected version 1 up to step 9 and the second
     * with expected version 2 from step 9, each with a matching delete trigger; the version-1
     * delete trigger is added only from step 6.
     */
    public static void createSearchTables(SchemaBuilder builder) {
        TaskSearchIndex.createIndexes(1, 9, builder, textColumns, 1);
        TaskSearchIndex.createTriggers(6, 9, builder, 1);
        TaskSearchIndex.createIndexes(9, -1, builder, textColumns, 2);
        TaskSearchIndex.createTriggers(9, -1, builder, 2);
    }
}
