/*
 * Hooks run before and after a schema migration step, inside its transaction.
 */
package db.schema;

import android.database.sqlite.SQLiteDatabase;

public interface MigrationCallback {
    void afterMigration(int currentVersion, SQLiteDatabase db);
    void beforeMigration(int nextVersion, SQLiteDatabase db);
}
