package app.cursor.base;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orders cursor rows by one column, as the unified providers merge them. */
@RunWith(RobolectricTestRunner.class)
public class ColumnComparatorTest {

    private static Cursor name(String name) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name"});
        cursor.addRow(new Object[] {name});
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void ignoringCaseTreatsNamesDifferingOnlyInCaseAsEqual() {
        assertEquals(0, new ColumnComparator("name", true).compare(name("Ann"), name("ann")));
        MultiColumnComparator nocase = new MultiColumnComparator.Builder().addColumns("name COLLATE NOCASE").build();
        assertEquals(0, nocase.compare(name("Ann"), name("ann")));
    }
}
