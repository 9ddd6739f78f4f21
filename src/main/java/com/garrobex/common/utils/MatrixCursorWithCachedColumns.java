package com.garrobex.common.utils;

import android.database.MatrixCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for creating a {@link MatrixCursor} where we cache the column names so that retrieving them for use by
 * {@link #getColumnIndex(String)} is fast.
 */
public class MatrixCursorWithCachedColumns extends MatrixCursor {

   /**
    * Reverse mapping of names of columns to IDs used to look up columns in {@link #getColumnIndex(String)}.
    */
   private final Map<String, Integer> columnIndexes;

   /**
    * Constructs a Matrix with the columns as provided
    *
    * @param columnNames Columns for the returned matrix
    */
   public MatrixCursorWithCachedColumns(String[] columnNames) {
      this(columnNames, 16);
   }

   /**
    * Constructs a Matrix with the column names as provided and an initial capacity of "extraSize"
    *
    * @param columnNames Columns for the return Matrix
    * @param extraSize   Initial capacity in rows
    */
   public MatrixCursorWithCachedColumns(String[] columnNames, int extraSize) {
      super(columnNames, extraSize);

      // Create and populate the map of keys to column ids
      columnIndexes = new HashMap<String, Integer>(columnNames.length, (float) 1.0);
      for (int i = 0; i < columnNames.length; i++) {
         columnIndexes.put(columnNames[i], i);
      }
   }

   @Override
   public int getColumnIndex(String columnName) {
      Integer column = columnIndexes.get(columnName);
      if (column != null) {
         return column;
      }

      return -1;
   }
}
