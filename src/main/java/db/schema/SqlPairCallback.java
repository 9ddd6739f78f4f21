/*
 * Runs one fixed SQL statement before a migration step and another after it, and a null statement
 * skips that side.
 */
package db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * A simple callback class that bundles before+after migration SQL statements.
 */
public class SqlPairCallback implements MigrationCallback {
    private final String beforeSql;
    private final String afterSql;

    public SqlPairCallback(String beforeSql, String afterSql) {
        this.beforeSql = beforeSql;
        this.afterSql = afterSql;
    }

    @Override
    public void afterMigration(int currentVersion, SQLiteDatabase db) {
        // The version argument is ignored, so the same SQL runs wherever this callback is
        // registered.
        if (afterSql != null)
            db.execSQL(afterSql);
    }

    @Override
    public void beforeMigration(int nextVersion, SQLiteDatabase db) {
        if (beforeSql != null)
            db.execSQL(beforeSql);
    }
}
