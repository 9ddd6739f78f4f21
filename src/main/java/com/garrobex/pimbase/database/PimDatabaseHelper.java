package com.garrobex.pimbase.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import db.schema.SchemaBuilder;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Base helper of the PIM databases. A subclass creates its tables in onCreate, or declares them
 * through createSchema2, and upgrades them one version at a time through methods named
 * upgradeToVersionN(SQLiteDatabase). When an upgrade fails, onDatabaseReset runs and PIM_DB_RESET
 * names the database to the maintenance receiver, which then resets the providers.
 */
public abstract class PimDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PimDatabaseHelper";

    /**
     * Thrown when a database does not have the schema expected for a version.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message, int version) {
            super(message + ": " + version);
        }
    }

    protected final Context mContext;

    private final int version;

    public PimDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mContext = context;
        this.version = version;
    }

    /**
     * Declares the versioned schema of a helper that does not create its tables itself.
     */
    public void createSchema2(SchemaBuilder schema) {
    }

    /**
     * Called when the upgrade of the database failed; the helper may recreate it here.
     */
    protected abstract void onDatabaseReset(SQLiteDatabase db, int version);

    @Override
    public void onCreate(SQLiteDatabase db) {
        final SchemaBuilder schema = new SchemaBuilder(version);
        createSchema2(schema);
        schema.takeManager().createForVersion(version, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            onPimUpgrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            Log.e(TAG, "Upgrade of " + getDatabaseName() + " from " + oldVersion + " to " + newVersion + " failed", e);
            onDatabaseReset(db, oldVersion);

            final Intent intent = new Intent("com.garrobex.infrastructure.PIM_DB_RESET");
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("__database_name__", getDatabaseName());
            mContext.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
        }
    }

    /**
     * Migrates the declared schema, then runs upgradeToVersionN for each version after oldVersion.
     */
    public void onPimUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final SchemaBuilder schema = new SchemaBuilder(version);
        createSchema2(schema);
        schema.takeManager().upgrade(oldVersion, newVersion, db);

        for (int step = oldVersion + 1; step <= newVersion; step++) {
            final Method upgrade = findUpgradeStep(step);
            if (upgrade == null) {
                continue;
            }
            Log.i(TAG, "Upgrading " + getDatabaseName() + " to version " + step);
            try {
                upgrade.invoke(this, db);
            } catch (InvocationTargetException e) {
                throw PimDatabaseHelper.<RuntimeException>rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Method findUpgradeStep(int step) {
        for (Class<?> type = getClass(); type != PimDatabaseHelper.class; type = type.getSuperclass()) {
            try {
                final Method method = type.getDeclaredMethod("upgradeToVersion" + step, SQLiteDatabase.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Drops every table, view and trigger of the database and creates it again.
     */
    public void reCreateDatabase(SQLiteDatabase db) {
        final ArrayList<String> drops = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('view', 'trigger', 'table')"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' ORDER BY type = 'table', rowid", null)) {
            while (cursor.moveToNext()) {
                drops.add("DROP " + cursor.getString(0) + " IF EXISTS " + quote(cursor.getString(1)));
            }
        }
        db.beginTransaction();
        try {
            // Child and parent tables go in one transaction, so their foreign keys are checked at commit only.
            db.execSQL("PRAGMA defer_foreign_keys = ON");
            for (String drop : drops) {
                db.execSQL(drop);
            }
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes the name, version and row count of each table of the database.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase db) {
        writer.printf("Database %s version %d\n", getDatabaseName(), db.getVersion());
        final ArrayList<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (String table : tables) {
            try {
                writer.printf("  %s: %d rows\n", table,
                        DatabaseUtils.queryNumEntries(db, quote(table)));
            } catch (Exception e) {
                writer.printf("  %s: %s\n", table, e.getMessage());
            }
        }
    }
}
