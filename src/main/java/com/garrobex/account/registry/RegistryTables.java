/*
 * Holds the SQL that creates the registry's three mapping tables, and the SQLite open helper that
 * builds them and moves older data forward. onCreate runs the three create methods on a new
 * database, and each statement uses IF NOT EXISTS. The upgrade methods act on an existing
 * database. Version 3 adds the two resource-name columns to the decor table. Versions 4 and 5 copy
 * query-mode rows from existing email mime types to another mime type for the same account.
 */
package com.garrobex.account.registry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garrobex.pimbase.database.PimDatabaseHelper;

/**
 * Registry tables creation.
 */
public final class RegistryTables {

    // Table names
    /**
     * Name of the table with mimetype template mapping.
     */
    static final String TABLE_TEMPLATE_MAPPING = "TemplateMapping";

    /**
     * Name of the table with mimetype decor mapping.
     */
    static final String TABLE_DECOR_MAPPING = "DecorMapping";

    /**
     * Name of the table with mimetype query mode mapping.
     */
    static final String TABLE_QUERY_MODE_MAPPING = "QueryModeMapping";

    /**
     * Create TABLE_TEMPLATE_MAPPING.
     *
     * @param db reference to SQLite database
     */
    static void createTemplateMappingTable(final SQLiteDatabase db) {
        // Create the MimeType To Client Template Mapping Table
        final StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_TEMPLATE_MAPPING);
        // The INTEGER PRIMARY KEY _id is the SQLite rowid, which the provider appends to
        // collection URIs after an insert.
        builder.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("account_id integer, ");
        builder.append("mime_type text, ");
        builder.append("template_id integer );");
        db.execSQL(builder.toString());
    }

    /**
     * Create TABLE_DECOR_MAPPING.
     *
     * @param db reference to SQLite database
     */
    static void createDecorMappingTable(final SQLiteDatabase db) {
        // Create the Registry Table
        final StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_DECOR_MAPPING + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("account_id integer, ");
        builder.append("mime_type text, ");
        builder.append("template_id integer, ");

        // The columns from here on describe one styled element. element_resource_name and
        // element_description_resource_name are created here as well, so a table made by this
        // method already has them.
        builder.append("package_name text, ");
        builder.append("element_type integer, ");
        builder.append("element_position integer, ");
        builder.append("element_style integer, ");
        builder.append("element_resource_id integer, ");
        builder.append("element_description_resource_id integer, ");
        builder.append("item_state integer, ");
        builder.append("element_resource_name text, ");
        builder.append("element_description_resource_name text );");

        db.execSQL(builder.toString());
    }

    /**
     * Create TABLE_QUERY_MODE_MAPPING.
     *
     * @param db reference to SQLite database
     */
    static void createQueryModeMappingTable(final SQLiteDatabase db) {
        // Create the MimeType to Query Mode Mapping Table
        final StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_QUERY_MODE_MAPPING + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("account_id integer, ");
        builder.append("mime_type text, ");

        builder.append("query_mode integer, ");
        // A plain insert that repeats the same account, mime type and query mode is dropped
        // without error. A statement that names its own conflict mode, such as CONFLICT_REPLACE in
        // the upgrades, overrides this rule.
        builder.append("UNIQUE (account_id, mime_type, query_mode) ON CONFLICT IGNORE");
        builder.append(");");

        db.execSQL(builder.toString());
    }

    /**
     * Helper class for creating and maintaining database tables.
     */
    protected static class RegistryDatabaseHelper extends PimDatabaseHelper {

        Context context;

        /**
         * Constructor with initialization parameters.
         *
         * @param context context
         * @param name name of database.
         */
        RegistryDatabaseHelper(final Context context, final String name) {
            // Schema version 5 matches the highest upgradeToVersion method below.
            super(context, name, null, 5);
            this.context = context;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            createTemplateMappingTable(db);
            createDecorMappingTable(db);
            createQueryModeMappingTable(db);
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            // Nothing to do here
            return;
        }

        @Override
        public void onDatabaseReset(final SQLiteDatabase db, final int oldVersion) {
            return;
        }

        /**
         * Called during upgrade to version 3.
         *
         * @param db SQLite database
         */
        void upgradeToVersion3(final SQLiteDatabase db) {
            // ALTER TABLE ADD COLUMN fails when the column already exists, so this step applies
            // only to a decor table that lacks both columns.
            db.execSQL("ALTER TABLE " + TABLE_DECOR_MAPPING + " ADD COLUMN element_resource_name TEXT");
            db.execSQL("ALTER TABLE " + TABLE_DECOR_MAPPING + " ADD COLUMN element_description_resource_name TEXT");
        }

        void upgradeToVersion4(final SQLiteDatabase db) {
            final String mimeTypeModern = "vnd.android.cursor.item/vnd.bb.email-message";
            final String mimeTypeModernConversation = "vnd.android.cursor.item/vnd.bb.email-conversation";
            final String mimeTypeModernFolder = "vnd.android.cursor.item/vnd.bb.email-folder";
            final String mimeTypeSender = "vnd.android.cursor.item/vnd.bb.email-sender";

            final int queryModeTimestamp = 1, queryModeSearchText = 2, queryModeSender = 3;

            final StringBuilder builder = new StringBuilder("SELECT ");
            builder.append("account_id");
            builder.append(", ");
            builder.append("query_mode");
            builder.append(" FROM ");
            builder.append(TABLE_QUERY_MODE_MAPPING);
            builder.append(" WHERE ");
            builder.append("mime_type");
            builder.append(" IN (?, ?, ?)");
            builder.append(" AND ");
            builder.append("query_mode");
            builder.append(" IN (?, ?, ?)");

            // The six placeholders are bound in order: three mime types, then query modes 1, 2 and
            // 3 as strings. This selects every account and mode recorded for the message,
            // conversation or folder types.
            try (Cursor cursor = db.rawQuery(builder.toString(), new String[]{
                    mimeTypeModern, mimeTypeModernConversation, mimeTypeModernFolder,
                    Integer.toString(queryModeTimestamp), Integer.toString(queryModeSearchText), Integer.toString(queryModeSender)})) {

                if (cursor != null && cursor.moveToFirst()) {
                    // One ContentValues is reused and cleared for each row. Each selected row
                    // becomes a sender row with the same account and mode. CONFLICT_REPLACE
                    // overrides the table's ON CONFLICT IGNORE. If account 7 has mode 1 under both
                    // message and folder, the second insert replaces the first, and one row (7,
                    // sender, 1) remains.
                    final ContentValues cv = new ContentValues(3);
                    do {
                        cv.clear();
                        // account_id is read and stored as a string. Because the column has
                        // integer affinity, a numeric string such as "7" is stored as the integer
                        // 7.
                        cv.put("account_id", cursor.getString(0));
                        cv.put("mime_type", mimeTypeSender);
                        cv.put("query_mode", cursor.getInt(1));
                        db.insertWithOnConflict(TABLE_QUERY_MODE_MAPPING, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                // An SQL failure is logged and not rethrown, so this step ends without raising an
                // error.
                Log.e("MimetypeRegistryProviderDBHelper",  "Failed to upgrade to v4", e);
            }
        }

        void upgradeToVersion5(final SQLiteDatabase db) {
            final String mimeTypeModern = "vnd.android.cursor.item/vnd.bb.email-message";
            final String mimeTypeModernConversation = "vnd.android.cursor.item/vnd.bb.email-conversation";

            final int queryModeTimestamp = 1;

            final StringBuilder builder = new StringBuilder("SELECT ");
            builder.append("account_id");
            builder.append(", ");
            builder.append("query_mode");
            builder.append(" FROM ");
            builder.append(TABLE_QUERY_MODE_MAPPING);
            builder.append(" WHERE ");
            builder.append("mime_type");
            builder.append(" IN (?)");
            builder.append(" AND ");
            builder.append("query_mode");
            builder.append(" IN (?)");

            // Only message rows with query mode 1 are copied, each one as a conversation row with
            // the same account and mode. For example, (3, message, 1) adds (3, conversation, 1),
            // replacing any existing copy.
            try (Cursor cursor = db.rawQuery(builder.toString(), new String[]{
                    mimeTypeModern, Integer.toString(queryModeTimestamp)})) {

                if (cursor != null && cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues(3);
                    do {
                        cv.clear();
                        cv.put("account_id", cursor.getString(0));
                        cv.put("mime_type", mimeTypeModernConversation);
                        cv.put("query_mode", cursor.getInt(1));
                        db.insertWithOnConflict(TABLE_QUERY_MODE_MAPPING, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                // As in upgradeToVersion4, the failure is logged and not rethrown.
                Log.e("MimetypeRegistryProviderDBHelper",  "Failed to upgrade to v5", e);
            }
        }
    }
}
