package dorrorel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.Locale;

public final class SqlUtils
{
    /**
     * Compiles the given string to an SQL statement and binds the given args.
     *
     * @param db Database to use for compiling the statement.
     * @param sql Raw SQL statement.
     * @param whereArgs Arguments for the SQL statement.
     * @return Bound statement ready to be used.
     */
    public static SQLiteStatement compileBound(SQLiteDatabase db, String sql,
                                               String[] whereArgs)
    {
        // Only whereArgs are bound. Table, column and clause text are already spliced into sql.
        SQLiteStatement ret = db.compileStatement(sql);

        if(whereArgs != null)
        {
            // SQLite bind indexes start at 1. The number of args must match the placeholders in
            // sql.
            int index = 1;
            for(String whereArg: whereArgs)
            {
                ret.bindString(index, whereArg);
                index++;
            }
        }

        return ret;
    }

    /**
     * Execute a select query and return the value of a long column.
     *
     * @param db Database to use.
     * @param query Table to query.
     * @param column Column to query, which must be a long.
     * @param projection Where clause for the query.
     * @param arguments Arguments for the where clause.
     * @return The value of the column, or -1 if the column could not be found.
     */
    public static long queryLongColumn(SQLiteDatabase db, String query, String column,
                                       String projection, String[] arguments)
    {
        // The result stays -1 when there is no row or no such column. Only the first matching row
        // is read.
        long result = -1;

        Cursor cursor = db.query(query, new String[] {column}, projection, arguments, null, null, null);
        try
        {
            // On a fresh cursor, moveToNext moves to the first row.
            if(cursor != null && cursor.moveToNext())
            {
                int columnIndex = cursor.getColumnIndex(column);
                if(columnIndex != -1)
                {
                    result = cursor.getLong(columnIndex);
                }
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Count the number of rows based on a matching criteria.
     *
     * @param db Database to query.
     * @param table Table to query.
     * @param projection Projection to use in the where clause of a select operation.
     * @param args Arguments for the projection.
     * @return Number of rows matching the projection criteria.
     */
    static public long countRows(SQLiteDatabase db, String table, String projection, String[] args)
    {
        long ret = 0;

        // The projection is inserted as text, and only args are bound to its placeholders.
        String select = String.format(Locale.US, "SELECT count(*) FROM %s WHERE %s", table, projection);
        SQLiteStatement stmt = SqlUtils.compileBound(db, select, args);
        try
        {
            // simpleQueryForLong throws SQLiteDoneException when there is no row. count(*) always
            // yields one row, and 0 is the fallback.
            ret = stmt.simpleQueryForLong();
        }
        catch(SQLiteDoneException ex)
        {
            ret = 0;
        }
        finally
        {
            stmt.close();
        }

        return ret;
    }
}
