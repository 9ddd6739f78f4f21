package com.garrobex.universalsearch.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.List;

/**
 * Cursor wrapper class that translates cursor column names.
 */
public class ListItemCursorWrapper extends CursorWrapper {

    private static final String TAG = ListItemCursorWrapper.class.getSimpleName();

    /*
     * List of columns names.
     */
    private List<String> columnNames;

    /*
     * Map of aliases to column names.
     */
    private HashMap<String, String> columnAliases;

    @Override
    public int getColumnIndex(String columnName) {
        // Callers ask by alias; a missing or empty mapping falls back to the name as given.
        String alias = columnAliases.get(columnName);

        if (alias == null || alias.isEmpty())
            return super.getColumnIndex(columnName);

        return super.getColumnIndex(alias);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        // Goes through getColumnIndex so aliases resolve here too; negative means no column
        // matched.
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return columnIndex;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // The list entry overrides the wrapped cursor's name unless null or empty.
        String columnName = columnNames.get(columnIndex);

        if (columnName == null || columnName.isEmpty())
            return super.getColumnName(columnIndex);

        return columnName;
    }

    @Override
    public String[] getColumnNames() {
        // List positions must line up with the wrapped cursor's column indexes.
        return columnNames.toArray(new String[columnNames.size()]);
    }

    /**
     * Constructor that is hidden from the end user; wraps no cursor.
     */
    protected ListItemCursorWrapper() {
        super(null);
    }

    /**
     * Wraps the cursor; columnNames lines up with its columns and columnAliases maps each alias to
     * a column name of the cursor.
     */
    public ListItemCursorWrapper(Cursor cursor, List<String> columnNames, HashMap<String, String> columnAliases) {
        super(cursor);
        this.columnNames = columnNames;
        this.columnAliases = columnAliases;
    }
}
