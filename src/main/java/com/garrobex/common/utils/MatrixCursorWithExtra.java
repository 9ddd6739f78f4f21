package com.garrobex.common.utils;

import android.os.Bundle;

/**
 * Class for creating a {@link android.database.MatrixCursor} with an extras bundle that can be returned when
 * {@link android.database.Cursor#getExtras} is called
 */
public class MatrixCursorWithExtra extends MatrixCursorWithCachedColumns {

   /**
    * The data to return when getExtras() is called
    */
   private final Bundle extras;

   /**
    * Constructor
    *
    * @param columnNames Column names of the cursor
    * @param initialCapacity Initial size of cursor
    * @param extras Extras bundle to return when {@link #getExtras} is called
    */
   public MatrixCursorWithExtra(String[] columnNames, int initialCapacity, Bundle extras) {
      super(columnNames, initialCapacity);
      this.extras = extras;
   }

   @Override
   public Bundle getExtras() {
      return extras;
   }
}
