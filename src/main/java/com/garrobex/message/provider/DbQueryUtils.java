package com.garrobex.message.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbQueryUtils {

    /**
     * Utility method to map projections.  It will look for the key in the map and
     * if found, prefix the mapped value to the column name.  If not found, the column
     * name will be used as is.
     *
     * @param projectionMap The hash map of aliases to real columns or tables
     * @param projection The input projection to encross for aliases used
     *
     * @return A new projection list will the various column names and tables mapped out
     */
    public static String[] mapColumns(HashMap<String, String> projectionMap,
                                      String[] projection) {

        String [] actualProjection = new String[projection.length];
        int i = 0;
        for (String col : projection) {
            String mappedCol = projectionMap.get(col);
            if (mappedCol != null) {
                col = mappedCol + " AS " + col;
            }
            actualProjection[i++] = col;
        }
        return actualProjection;
    }

    /**
     * Utility method to replace aliases with their corresponding strings
     *
     * @param projectionMap The hash map of aliases
     * @param selection the selection to reduce to seach and replace the aliases
     *
     * @return a string with the actual valid database table, column and aliases for their use
     */
    public static String replaceAliases(HashMap<String, String> projectionMap, String selection) {
        String ret = selection;


        for (String col : projectionMap.keySet()) {
            if (!ret.contains("." + col)) {
                if (ret.contains(col + "*")) {
                    ret = ret.replaceAll(col + "(?=([^']*['][^']*['])*[^']*$)", projectionMap.get(col));
                } else {
                    ret = ret.replaceAll("\\b" + col + "\\b", projectionMap.get(col));
                }
            }
        }

        return ret;
    }

    /**
     * Utility method to query for message ids
     *
     * @param query The query to run
     *
     * @return A list of ids
     */
    public static ArrayList<Long> queryIds(SQLiteDatabase db, String query) {
        ArrayList<Long> ids = null;
        Cursor c = db.rawQuery(query, null);
        if (c != null) {
            try {
                int howMany = c.getCount();
                if (howMany > 0) {
                    ids = new ArrayList<Long>(howMany);
                }

                while (c.moveToNext()) {
                    long id = -1;
                    try {
                        id = c.getLong(0);
                    } catch (Exception e) {
                        // do nothing
                    }
                    ids.add(id);
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    public static boolean matchesPattern(String value, String pattern) {
        boolean ret = false;

        if (value != null && pattern != null) {
            pattern = "" + pattern + "";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(value);
            ret = m.find();
        }

        return ret;
    }

    /**
     * Does an update, handling update expressions that refer to the old value
     * of the column. Returns the number of rows changed.
     */
    public static int updateValues(
            SQLiteDatabase db, String table, ContentValues values,
            String selection, String[] selectionArgs) {

        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder buf = new StringBuilder(120);
        buf.append("UPDATE ");
        buf.append(table);
        buf.append(" SET ");

        // NOTE: table names can not be entered as bind args because bind
        //       args are only allowed for data values
        final int size = values.size();
        final int bindArgsSize = (selectionArgs == null) ? size :
                (size + selectionArgs.length);
        Object[] bindArgs = new Object[bindArgsSize];
        int i = 0;
        for (String colName : values.keySet()) {
            buf.append((i > 0) ? "," : "");
            buf.append(colName);

            Object value = values.get(colName);
            boolean updateOK = false;
            if (value instanceof String) {
                String valueStr = (String) value;
                if (valueStr.startsWith(colName)) {
                    // look for assignment in operators
                    final int indexAmp = valueStr.lastIndexOf('&');
                    final int indexOr = valueStr.lastIndexOf('|');
                    if (indexAmp >= 0 || indexOr >= 0) {
                        int index = Math.max(indexAmp, indexOr);
                        index++;
                        bindArgs[i] = valueStr.substring(index);
                        buf.append('=');
                        buf.append(valueStr.substring(0, index));
                        buf.append('?');
                        i++;
                        updateOK = true;
                    }
                } else if (valueStr.startsWith("CASE WHEN ")) {
                    int indexStart = valueStr.lastIndexOf(" ELSE ");
                    int indexEnd = valueStr.lastIndexOf(" END");
                    if (indexStart >= 0) {
                        indexStart += 6;
                        bindArgs[i] = valueStr.substring(indexStart, indexEnd);
                        buf.append('=');
                        buf.append(valueStr.substring(0, indexStart));
                        buf.append('?');
                        buf.append(valueStr.substring(indexEnd));
                        i++;
                        updateOK = true;
                    }
                }
            }
            if (!updateOK) {
                bindArgs[i] = value;
                buf.append("=?");
                i++;
            }
        }
        if (selectionArgs != null) {
            for (i = size; i < bindArgsSize; i++) {
                bindArgs[i] = selectionArgs[i - size];
            }
        }
        if (!TextUtils.isEmpty(selection)) {
            buf.append(" WHERE ");
            buf.append(selection);
        }
        db.execSQL(buf.toString(), bindArgs);
        return (int) DatabaseUtils.longForQuery(db, "SELECT changes()", null);
    }

    public static String appendWhere(String where, String appendWhere) {
        if (appendWhere == null) {
            return where;
        } else {
            return new StringBuilder(where).append(" AND (").append(appendWhere).append(')').toString();
        }
    }

    public static String buildSelectionClause(String tableId, String selection) {
        final StringBuilder modifiedWhere = new StringBuilder(256);
        modifiedWhere.append("_id").append("=").append(tableId);

        if (selection != null) {
            modifiedWhere.append(" AND (").append(selection).append(')');
        }

        return modifiedWhere.toString();
    }

    /**
     * Reads the values of one cursor column in batches, building a placeholder
     * list and the bound values for each batch.
     */
    public static class CursorChunkReader {
        private static final String[] EMPTY = {};
        private String placeholderList;
        private String[] boundValues;

        private Cursor cursor;
        private int valueColumn;
        private int maxCount;
        private int maxLength;
        private String[] placeholders;

        public CursorChunkReader(Cursor cursor, int valueColumn, int maxCount, int maxLength) {
            this.cursor = cursor;
            this.valueColumn = valueColumn;
            this.maxCount = maxCount;
            this.maxLength = maxLength;

            // Cache for lists of placeholders.
            this.placeholders = new String[maxCount];
            Arrays.fill(placeholders, 0, maxCount, "?");
        }

        public String getPlaceholderList() {
            return placeholderList;
        }
        public String[] getBoundValues() {
            return boundValues;
        }

        /**
         * Moves to the next batch of records.
         *
         * @return whether anything got pulled out of the cursor.
         */
        public boolean nextBatch() {
            placeholderList = "";
            boundValues = EMPTY;
            if (cursor.isAfterLast()) {
                return false;
            }

            int amount = 0;
            Vector<String> buffer = new Vector<>();
            int length = 6;
            while (amount < maxCount) {
                if (!cursor.moveToNext()) {
                    break;
                }
                String value = cursor.getString(valueColumn);
                if (value == null) {
                    // Skip records that are null.
                    continue;
                }
                length += value.length() + (amount > 0 ? 1 : 0);
                if (length > maxLength) {
                    // We're going too long. Back up and let's try again next run; we don't include it in the batch.
                    cursor.moveToPrevious();
                    break;
                }
                buffer.add(value);
                amount++;
            }

            placeholderList = TextUtils.join(",", Arrays.copyOfRange(placeholders, 0, amount));
            if (amount > 0) {
                placeholderList = " IN (" + placeholderList + ")";
                boundValues = buffer.toArray(new String[0]);
            }

            return boundValues.length > 0;
        }
    }
}
