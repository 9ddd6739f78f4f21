/*
 * Creates and opens the provider's SQLite database as one shared helper, laid out as
 * client_intents, then client_triggers (trigger_intent_id referencing an intent), then
 * client_trigger_entities (entity_trigger_id referencing a trigger). Both references use ON DELETE
 * CASCADE, and onOpen turns on foreign key enforcement for writable connections so the cascades
 * run. Duplicate intents abort with an error and duplicate entity pairs are dropped silently.
 * Triggers have no uniqueness rule, so TriggerProvider's lookup before insert is what prevents
 * duplicates. intent_component is created directly by createIntentTable, and upgradeToVersion2
 * adds it to databases that lack it.
 */
package com.garrobex.triggeredintent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

import com.garrobex.pimbase.database.PimDatabaseHelper;

import java.util.Locale;

/**
 * Manages the Trigger Content Provider's backing SQLite database. Schema upgrades
 * will be handled here.
 */
public final class TriggerProviderDBHelper extends PimDatabaseHelper {
    private static final String TAG = TriggerProviderDBHelper.class.getSimpleName();
    /**
     * Passed to the base helper as the schema version; version 2 is the one that introduced
     * intent_component.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TriggerProviderDBHelper sInstance;

    /**
     * Constructor.
     *
     * @param context The caller's context
     * @param name The name of the database file
     */
    private TriggerProviderDBHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    private static void createEntityTable(SQLiteDatabase db) {
        // A repeated (entity_trigger_id, entity_uri) pair is ignored instead of failing, and
        // entity_trigger_state starts at 0.
        StringBuilder entitySqlBuilder = new StringBuilder();
        entitySqlBuilder.append("CREATE TABLE IF NOT EXISTS ")
            .append("client_trigger_entities")
            .append(" (")
            .append("_id")
            .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append("entity_trigger_id")
            .append(" INTEGER, ")
            .append("entity_uri")
            .append(" TEXT, ")
            .append("entity_trigger_state")
            .append(" INTEGER DEFAULT 0")
            .append(", ")
            .append(" FOREIGN KEY (").append("entity_trigger_id").append(") ")
            .append(" REFERENCES ")
            .append("client_triggers")
            .append(" (")
            .append("_id")
            .append(")")
            .append(" ON DELETE CASCADE")
            .append(" UNIQUE(")
            .append("entity_trigger_id")
            .append(", ")
            .append("entity_uri")
            .append(") ON CONFLICT IGNORE)");
        entitySqlBuilder.append(";");

        final String sql = entitySqlBuilder.toString();
        db.execSQL(sql);
    }

    private static void createIntentTable(SQLiteDatabase db) {
        // The UNIQUE key is action, URI, delete flag and MIME type, leaving out intent_type and
        // intent_component. ABORT makes a duplicate insert fail, which insertOrThrow in
        // TriggerProvider turns into an exception.
        StringBuilder intentSqlBuilder = new StringBuilder();
        intentSqlBuilder.append("CREATE TABLE IF NOT EXISTS ")
            .append("client_intents")
            .append(" (")
            .append("_id")
            .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append("intent_action")
            .append(" TEXT, ")
            .append("intent_mime_type")
            .append(" TEXT, ")
            .append("intent_uri")
            .append(" TEXT, ")
            .append("intent_component")
            .append(" TEXT, ")
            .append("intent_type")
            .append(" INTEGER DEFAULT 0")
            .append(", ")
            .append("intent_flag_for_delete")
            .append(" INTEGER DEFAULT 0")
            .append(", ")
            .append(" UNIQUE (")
            .append("intent_action")
            .append(", ")
            .append("intent_uri")
            .append(", ")
            .append("intent_flag_for_delete")
            .append(", ")
            .append("intent_mime_type")
            .append(") ON CONFLICT ABORT)");
        intentSqlBuilder.append(";");

        final String sql = intentSqlBuilder.toString();
        db.execSQL(sql);
    }

    private static void createTriggerTable(SQLiteDatabase db) {
        // Has no UNIQUE constraint, and trigger_state starts at 0. Deleting an intent removes its
        // triggers, and through them their entities.
        StringBuilder triggerSqlBuilder = new StringBuilder();
        triggerSqlBuilder.append("CREATE TABLE IF NOT EXISTS ")
            .append("client_triggers")
            .append(" (")
            .append("_id")
            .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append("trigger_intent_id")
            .append(" INTEGER, ")
            .append("trigger_type")
            .append(" INTEGER, ")
            .append("trigger_data")
            .append(" TEXT, ")
            .append("trigger_opaque_extra")
            .append(" BLOB, ")
            .append("trigger_state")
            .append(" INTEGER DEFAULT 0")
            .append(", ")
            .append(" FOREIGN KEY (").append("trigger_intent_id").append(") ")
            .append(" REFERENCES ")
            .append("client_intents")
            .append(" (")
            .append("_id")
            .append(")")
            .append(" ON DELETE CASCADE)");
        triggerSqlBuilder.append(";");

        final String sql = triggerSqlBuilder.toString();
        db.execSQL(sql);
    }

    /**
     * Singleton method to get reference to this class.
     *
     * @param context Context object
     * @param name Database name
     * @return The shared instance.
     */
    static synchronized TriggerProviderDBHelper getInstance(Context context, String name) {
        // Synchronized so concurrent first calls build a single helper. Later calls ignore their
        // context and name.
        if (sInstance == null) {
            sInstance = new TriggerProviderDBHelper(context, name);
        }

        return sInstance;
    }

    /**
     * Creates the database tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger2.d(TAG, "Creating TriggerService database");
        // Each table is created after the table it references.
        createIntentTable(db);
        createTriggerTable(db);
        createEntityTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Foreign keys are needed for cascading deletes
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            Logger2.warn(TAG, "Could not enable foreign key support, cascading delete will not function.");
        }
    }

    @Override
    protected void onDatabaseReset(SQLiteDatabase db, int cause) {

    }

    /**
     * Upgrades the schema to version 2.
     *
     * @param db Database to add column
     */
    void upgradeToVersion2(SQLiteDatabase db) {
        // Add column for the component name
        db.execSQL(String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s %s",
                "client_intents",
                "intent_component",
                "TEXT"));
    }

}
