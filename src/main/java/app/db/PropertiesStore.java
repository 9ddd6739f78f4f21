package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Preconditions;

import db.schema.SchemaBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Key/value settings kept in a single "properties" table, one row per key.
 */
public class PropertiesStore {
    private final SQLiteOpenHelper dbHelper;

    public PropertiesStore(SQLiteOpenHelper dbHelper) {
        Preconditions.checkNotNull(dbHelper, "dbHelper cannot be null");

        this.dbHelper = dbHelper;
    }

    private String buildReplaceSql(ContentValues values, ArrayList<String> args) {
        Preconditions.checkNotNull(values, "ContentValues cannot be null");
        // Empty values would leave "VALUES " with no row after it, so they are rejected up front.
        Preconditions.checkArgument(values.size() > 0, "ContentValues cannot be empty");

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US,  "INSERT OR REPLACE INTO %s(%s,%s) VALUES ",
                "properties", "key", "value"));

        // One "(?, ?)" per entry in a single statement. {a=1, b=2} gives "VALUES (?, ?), (?, ?)"
        // with args [a, 1, b, 2]. Values are stored as toString() text, and a null value throws
        // NullPointerException.
        for (Iterator<Map.Entry<String, Object>> iterator = values.valueSet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = iterator.next();

            builder.append("(?, ?)");
            args.add(entry.getKey());
            args.add(entry.getValue().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * One scalar subquery per requested key, each aliased by that key. The cursor has a single row
     * with one column per key, and a key that is not stored reads as NULL.
     */
    private String buildQuerySql(AbstractSyncProvider.QueryParams param, ArrayList<String> args) {
        Preconditions.checkNotNull(param.projection, "param.projection cannot be null");
        Preconditions.checkArgument(param.projection.length > 0, "param.mProject cannot be empty");

        String[] subQuery = param.projection;
        StringBuilder selection = new StringBuilder();

        for (int i = 0; i < subQuery.length; i++) {
            selection.append(
                    String.format(Locale.US, "(SELECT %s FROM %s WHERE %s = ?) AS %s",
                            "value", "properties", "key",
                            DatabaseUtils.sqlEscapeString(subQuery[i])));
            // Placeholders are positional, so args must be added in the same order as the
            // subqueries.
            args.add(subQuery[i]);
            if (i != subQuery.length - 1) {
                selection.append(", ");
            }
        }
        return String.format(Locale.US, "SELECT %s", selection.toString());
    }

    public static void createTable(int version, int versionActive, SchemaBuilder schema) {
        // A statement-level OR REPLACE overrides this ABORT clause, so replace() overwrites an
        // existing key while other inserts of a duplicate key fail.
        schema.createTable(version, versionActive, "properties")
                .addColumn(version, versionActive, "key", "TEXT")
                .addColumn(version, versionActive, "value", "TEXT")
                .addConstraint(version, versionActive, "unique_key",
                        "UNIQUE(key) ON CONFLICT ABORT");
    }

    public static void createTable(int version, SchemaBuilder schema) {
        createTable(version, -1, schema);
    }

    public int replace(ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        ArrayList<String> args = new ArrayList<>();
        String sql = buildReplaceSql(values, args);
        String[] bindArgs = args.toArray(new String[args.size()]);
        SQLiteStatement statement = database.compileStatement(sql);
        // Every argument is bound as text, so values read back are strings whatever type was put
        // in.
        statement.bindAllArgsAsStrings(bindArgs);

        try {
            return statement.executeUpdateDelete();
        } finally {
            // The statement is closed even when execution throws.
            statement.close();
        }
    }

    public Cursor query(AbstractSyncProvider.QueryParams param) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ArrayList<String> args = new ArrayList<>();
        String sql = buildQuerySql(param, args);
        String[] bindArgs = args.toArray(new String[args.size()]);
        return database.rawQuery(sql, bindArgs);
    }
}
