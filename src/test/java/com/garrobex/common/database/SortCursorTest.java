package com.garrobex.common.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import app.cursor.base.MultiColumnComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cursors the unified providers merge their profiles' rows with, in the order of a sort
 * column.
 */
@RunWith(RobolectricTestRunner.class)
public class SortCursorTest {

    private static Cursor names(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[] {i + 1L, names[i]});
        }
        return cursor;
    }

    private static MultiColumnComparator byName() {
        return new MultiColumnComparator.Builder().addColumns("name").build();
    }

    @Test
    public void aDistinctSortShowsEachNameOnceWhereverTheMoveStarts() {
        Cursor cursor = new DistinctSortCursor(new Cursor[] {names("ann", "bob"), names("ann", "cid")}, byName(), false);
        assertEquals(3, cursor.getCount());
        cursor.moveToPosition(2);
        assertEquals("cid", cursor.getString(1));
        cursor.moveToPosition(0);
        assertEquals("ann", cursor.getString(1));
        cursor.moveToPosition(1);
        assertEquals("bob", cursor.getString(1));
    }

    @Test
    public void scrollingBackAndForthShowsEachRowInItsPlace() {
        Cursor cursor = new SortCursor(new Cursor[] {names("ann", "bob"), names("cid", "dan", "eve")}, byName(), false);
        cursor.moveToPosition(4);
        cursor.moveToPosition(2);
        assertEquals("cid", cursor.getString(1));
        cursor.moveToPosition(3);
        assertEquals("dan", cursor.getString(1));
    }
}
