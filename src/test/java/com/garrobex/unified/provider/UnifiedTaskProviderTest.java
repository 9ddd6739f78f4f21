package com.garrobex.unified.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedTaskProviderTest {

    /** The profile's task provider: two tasks. */
    public static class ProfileTasks extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "subject"});
            c.addRow(new Object[] {1L, "Pay bills"});
            c.addRow(new Object[] {2L, "Call Ann"});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private static final Uri TASKS = Uri.parse("content://com.garrobex.unified.task.provider/tasks");

    @Test
    public void mergesTheProfileTasks() {
        Robolectric.setupContentProvider(ProfileTasks.class, "com.garrobex.task.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(TASKS, null, null, null, "name")) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void unknownSortOrderIsRefused() {
        Robolectric.setupContentProvider(ProfileTasks.class, "com.garrobex.task.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertThrows(IllegalArgumentException.class, () -> resolver.query(TASKS, null, null, null, "colour"));
    }

    @Test
    public void theSectionSortOrdersAreTakenByTheTaskProvider() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String subject : new String[] {"Pay bills", "Call Ann"}) {
            ContentValues values = new ContentValues();
            values.put("subject", subject);
            resolver.insert(Uri.parse("content://com.garrobex.task.provider/task"), values);
        }
        Uri listItems = Uri.parse("content://com.garrobex.unified.task.provider/list_item");
        String[] projection = {"_id", "primary_text", "secondary_text", "timestamp", "state"};
        // Neither key is a column of the Tasks table; both tasks have the same (normal) priority.
        for (String sortOrder : new String[] {"title", "priority"}) {
            try (Cursor cursor = resolver.query(listItems, projection, null, null, sortOrder)) {
                assertEquals(2, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("Call Ann", cursor.getString(1));
            }
        }
    }
}
