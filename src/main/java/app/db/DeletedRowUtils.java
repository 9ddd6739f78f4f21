/*
 * Static helpers for soft-deleted rows: a status range check, SQLite trigger bodies that react
 * when a row's deleted flag becomes 1, a test for that flag in ContentValues, and column renaming.
 */
package app.db;

import android.content.ContentValues;

import java.util.Map;

public final class DeletedRowUtils {
    public static boolean isValidStatus(Integer status) {
        // Accepts 0 through 4 inclusive; null gives false.
        return status != null && status.intValue() <= 4 && status.intValue() >= 0;
    }

    /**
     * Returns only the text after the trigger name: once a sourceTable row gets deleted = 1 with
     * accountKey 0 or null, rows of targetTable whose targetColumn equals that row's sourceColumn
     * are deleted.
     */
    public static String createDeleteTriggerWithAccount(String targetColumn, String targetTable, String sourceColumn, String sourceTable) {
        return "AFTER UPDATE OF deleted ON " + sourceTable + "\nFOR EACH ROW \nWHEN NEW.deleted = 1 AND (NEW.accountKey = 0 OR NEW.accountKey ISNULL)\nBEGIN \nDELETE FROM " + targetTable + "\nWHERE " + targetColumn + " = NEW." + sourceColumn + "; END";
    }

    public static String createDeleteTrigger(String column, String table) {
        return "AFTER UPDATE OF deleted ON " + table + "\nFOR EACH ROW \nWHEN NEW.deleted = 1 AND (NEW.accountKey = 0 OR NEW.accountKey ISNULL)\nBEGIN \nDELETE FROM " + table + "\nWHERE " + column + " = NEW." + column + "; END";
    }

    public static boolean isDeletedValue(ContentValues values) {
        return values.containsKey("deleted") && Integer.valueOf(1).equals(values.getAsInteger("deleted"));
    }

    /**
     * Output keeps the input's length and order; a column missing from the map passes through
     * unchanged.
     */
    public static String[] mapColumns(String[] columns, Map<String, String> columnMap) {
        String[] mapped = new String[columns.length];
        int i = 0;
        for (String column : columns) {
            if (columnMap.containsKey(column)) {
                mapped[i] = columnMap.get(column);
            } else {
                mapped[i] = column;
            }
            i++;
        }
        return mapped;
    }
}
