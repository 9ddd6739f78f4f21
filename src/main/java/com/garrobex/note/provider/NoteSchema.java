package com.garrobex.note.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import app.db.DeletedRowUtils;
import app.db.PropertiesStore;
import app.db.TagManager;
import db.schema.MigrationCallback;
import db.schema.SchemaBuilder;

/**
 * Each column, trigger and constraint names the schema version it starts at; the highest, 9, must
 * match DatabaseHelper.
 */
public final class NoteSchema implements NoteContract.NoteColumns {

    /**
     * The text columns that are indexed for search.
     */
    public static final String[] textColumns = new String[]{
            "subject",
            "body"
    };

    /**
     * NoteSearchIndex.prepareQuery uses this map to place the list_item text columns onto note
     * columns.
     */
    public static final HashMap<String, String> primaryProjectionMap =
            new HashMap<String, String>();

    static {
        primaryProjectionMap.put("primary_text", "subject");
        primaryProjectionMap.put("secondary_text", "body");
    }

    /**
     * The tables create statements.
     */
    public static void createTables(final Context context,
                                    final SchemaBuilder builder,
                                    final MigrationCallback migrationCallback) {

        // Date defaults are seconds since the epoch times 1000, giving milliseconds. The trigger
        // below updates only lastModifiedDate, so it does not fire itself again.
        builder.createTable(1, "Notes")
                .addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "syncServerId", "TEXT")
                .addColumnFrom(1, "dirty", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "deleted", "INTEGER DEFAULT 0")
                // The account key column is redefined with a default value from version 2.
                .addColumn(1, 2, "accountKey", "INTEGER")
                .addColumnFrom(2, "accountKey", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "mailboxKey", "INTEGER")
                .addColumnFrom(1, "subject", "TEXT")
                .addColumnFrom(1, "messageClass", "TEXT DEFAULT 'IPM.StickyNote'")
                .addColumnFrom(1, "lastModifiedDate", "INTEGER DEFAULT (strftime('%s','now')*1000)")
                .addColumnFrom(1, "body", "TEXT")
                .addColumnFrom(1, "creationDate", "INTEGER DEFAULT (strftime('%s','now')*1000)")
                .addColumnFrom(6, "tags", "TEXT")
                .addColumnFrom(7, "bodyType", "INTEGER DEFAULT 1")
                .addColumnFrom(8, "sync1", "TEXT")
                .addColumnFrom(8, "sync2", "TEXT")
                .addColumnFrom(8, "sync3", "TEXT")
                .addColumnFrom(8, "sync4", "TEXT")
                .addColumnFrom(8, "sync5", "TEXT")

                        // Update the last modified date if the dirty flag is set on the row.
                        // Do not update it if the row is flagged for deletion
                .addTrigger(1, "lastModifiedTrigger",
                        "AFTER UPDATE OF dirty ON Notes\n" +
                                "FOR EACH ROW \n" +
                                "WHEN NEW.dirty = 1 AND NEW.deleted != 1\n" +
                                "BEGIN \n" +
                                "UPDATE Notes\n" +
                                "SET lastModifiedDate = (strftime('%s','now')*1000)\n" +
                                "WHERE _id = OLD._id; END")

                        // Add the DELETE_LOCAL trigger.
                .addTrigger(2, "deleteLocalTrigger",
                        DeletedRowUtils.createDeleteTrigger("_id", "Notes"))

                .addConstraint(4, migrationCallback)
                .addConstraint(5, migrationCallback)
                .addConstraint(9, createSyncFixCallback(context));

        // Tag tables start at version 6, the same version that adds the tags column.
        TagManager.createTables(6, builder, "Notes");

        createBodyTriggers(builder);

        PropertiesStore.createTable(3, builder);
    }

    /**
     * Create the triggers used to index body text for search.
     *
     * @param builder a {@link SchemaBuilder} created from the notes database upgrade schema.
     */
    public static void createBodyTriggers(SchemaBuilder builder) {
        // Language id 1 applies from version 1 up to 5 and id 2 from version 5 on, with -1 meaning
        // no end. Sync delete triggers start at version 4.
        String[] columns = NoteSchema.textColumns;
        NoteSearchIndex.createColumnTriggers(1, 5, builder, columns, 1);
        NoteSearchIndex.createSyncTriggers(4, 5, builder, 1);

        NoteSearchIndex.createColumnTriggers(5, -1, builder, columns,
                2);
        NoteSearchIndex.createSyncTriggers(5, -1, builder, 2);
    }

    /**
     * Migration callback that copies the mailboxKey column into the sync2 column.
     *
     * @param context  the context this table is used in.
     * @return  the migration callback that updates the sync2 column.
     */
    private static MigrationCallback createSyncFixCallback(final Context context) {
        return new MigrationCallback() {

            @Override
            public void beforeMigration(final int version, SQLiteDatabase db) {
            }

            @Override
            public void afterMigration(final int version, SQLiteDatabase db) {
                // Runs once at version 9 for every row, overwriting any existing sync2 value.
                db.execSQL("Update Notes SET sync2=mailboxKey");
            }
        };
    }
}
