package app.tasks.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task list's priority sections group rows by the state bits, high first, under their labels. */
@RunWith(RobolectricTestRunner.class)
public class TaskSectionSqlTest {

    @Test
    public void prioritySectionsGroupAndOrderTasks() {
        TaskSectionSql sql = new TaskSectionSql(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (primary_text TEXT, secondary_text TEXT, state INTEGER)");
        Object[][] rows = {{"a", "x", 8}, {"b", "x", 4}, {"c", "x", 0}, {"d", "x", 1}};
        for (Object[] row : rows) {
            db.execSQL("INSERT INTO t VALUES (?, ?, ?)", row);
        }
        try (Cursor c = db.rawQuery(sql.buildSectionQuery("SELECT * FROM t", "priority"), null)) {
            String[] titles = {"High priority", "Normal priority", "Low priority"};
            int[] counts = {1, 2, 1};
            assertEquals(3, c.getCount());
            for (int i = 0; c.moveToNext(); i++) {
                assertEquals(titles[i], c.getString(0));
                assertEquals(counts[i], c.getInt(1));
            }
        }
        // "name" sorts but has no sections.
        assertNull(sql.buildSectionQuery("SELECT * FROM t", "name"));
    }
}
