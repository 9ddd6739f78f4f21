package com.garrobex.common.utils;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;

/**
 * Class for creating a {@link android.database.MergeCursor} with an extras bundle that can be returned when {@link
 * android.database.Cursor#getExtras} is called
 */
public class MergeCursorWithExtra extends MergeCursor {
   private Bundle extras;

   /**
    * Get extra data from the cursor.
    *
    * @return extra data that was provided
    */
   @Override
   public Bundle getExtras() {
      return extras;
   }

   protected MergeCursorWithExtra() {
      super(new Cursor[1]);
   }
}
