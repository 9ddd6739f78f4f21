package com.garrobex.task.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.DatabaseOps;

import com.garrobex.triggeredintent.internal.TriggerContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertTask(String subject) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("body", "buy milk and bread");
        values.put("accountKey", 3);
        return resolver.insert(TaskContract.CONTENT_URI, values);
    }

    @Test
    public void taskInsertQueryUpdateDelete() {
        Uri task = insertTask("Shopping");
        assertNotNull(task);

        ContentValues values = new ContentValues();
        values.put("complete", 1);
        assertEquals(1, resolver.update(task, values, null, null));

        try (Cursor c = resolver.query(task, new String[]{"subject", "complete", "completed_date", "dirty", "utc_due_date"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Shopping", c.getString(0));
            assertEquals(1, c.getInt(1));
            // The completion trigger stamps the date, the update marks the row dirty and a task
            // without a due date sorts last.
            assertTrue(c.getLong(2) > 0);
            assertEquals(1, c.getInt(3));
            assertEquals(Long.MAX_VALUE, c.getLong(4));
        }

        // A delete from the application only flags the row for the sync adapter.
        assertEquals(1, resolver.delete(task, null, null));
        try (Cursor c = resolver.query(TaskContract.CONTENT_URI, TaskContract.ID_PROJECTION, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void listItemsAndSearchComeFromTheTaskColumns() {
        insertTask("Shopping");
        insertTask("Dentist");
        try (Cursor c = resolver.query(Uri.parse("content://com.garrobex.task.provider/list_item"),
                new String[]{"primary_text", "secondary_text", "mime_type"}, null, null, "primary_text")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Dentist", c.getString(0));
            assertEquals("buy milk and bread", c.getString(1));
            assertEquals("vnd.android.cursor.item/vnd.blackberry.task", c.getString(2));
        }
        try (Cursor c = resolver.query(Uri.parse("content://com.garrobex.task.provider/list_item/filter/shop"),
                new String[]{"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void unifiedListItemsCarryTheSectionsOfTheirSort() {
        insertTask("Dentist");
        insertTask("Buy milk");
        Uri listItems = Uri.parse("content://com.garrobex.unified.task.provider/list_item?getHeaders=true");
        String[] projection = {"_id", "primary_text", "secondary_text", "timestamp", "state",
                "completed_date", "utc_due_date"};
        try (Cursor c = resolver.query(listItems, projection, null, null, "title")) {
            assertTrue(c.moveToFirst());
            assertEquals("Buy milk", c.getString(1));
            assertEquals(Arrays.asList("B", "D"), c.getExtras().getStringArrayList("sect_titles"));
            assertEquals(Arrays.asList(1, 1), c.getExtras().getIntegerArrayList("sect_counts"));
        }
        // Neither task has a due date, so both fall under one section.
        try (Cursor c = resolver.query(listItems, projection, null, null, "due_date")) {
            assertEquals(Arrays.asList(2), c.getExtras().getIntegerArrayList("sect_counts"));
        }
    }

    @Test
    public void unknownColumnsAndUrisAreRefused() {
        try {
            resolver.query(TaskContract.CONTENT_URI, new String[]{"password"}, null, null, null);
        } catch (IllegalArgumentException expected) {
            assertFalse(resolver.getType(TaskContract.CONTENT_URI).isEmpty());
            return;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void futureReminderIsScheduledAsTimeTrigger() {
        long due = System.currentTimeMillis() + 3600000L;
        ContentValues values = new ContentValues();
        values.put("subject", "Call back");
        values.put("reminder_set", 1);
        values.put("reminder_date", due);
        resolver.insert(TaskContract.CONTENT_URI, values);
        try (Cursor c = resolver.query(TriggerContract.Trigger.CONTENT_URI, null,
                TriggerContract.Trigger.TRIGGER_DATA + " = ?", new String[]{Long.toString(due)}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** A task provider whose writes are also reported, by method name, to one more listener. */
    public static class ListenedTaskProvider extends TaskProvider {
        final List<String> calls = new ArrayList<>();

        @Override
        protected List<DatabaseOps> getListeners() {
            List<DatabaseOps> listeners = super.getListeners();
            listeners.add((DatabaseOps) Proxy.newProxyInstance(DatabaseOps.class.getClassLoader(),
                    new Class<?>[]{DatabaseOps.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        return null;
                    }));
            return listeners;
        }
    }

    @Test
    public void listenersHearAWriteBeginBeforeItCommits() {
        ListenedTaskProvider provider = Robolectric.buildContentProvider(ListenedTaskProvider.class)
                .create("com.garrobex.task.provider").get();
        insertTask("Shopping");
        assertEquals(Arrays.asList("beginTransaction", "insertRow", "markTransactionSuccessful"), provider.calls);
    }

    @Test
    public void anUpdateByIdKeepsToTheSelectionAndSkipsDeletedTasks() {
        Uri task = insertTask("Shopping");
        ContentValues values = new ContentValues();
        values.put("subject", "Dentist");
        assertEquals(0, resolver.update(task, values, "subject=?", new String[]{"Gym"}));
        try (Cursor c = resolver.query(task, new String[]{"subject"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Shopping", c.getString(0));
        }

        resolver.delete(task, null, null);
        assertEquals(0, resolver.update(task, values, null, null));
    }
}
