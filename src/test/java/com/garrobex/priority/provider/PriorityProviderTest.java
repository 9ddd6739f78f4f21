package com.garrobex.priority.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.OperationCanceledException;

import settings.prefs.ProviderSharedPreferences;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriorityProviderTest {

    private static long priorityState(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {"priority_state"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private static final Uri MESSAGE =
            Uri.parse("content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message/3/42");

    private static ContentResolver resolver(boolean priorityEnabled) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        new ProviderSharedPreferences(resolver, "preferences.priority", "general", true) {
        }.edit().putBoolean("enabled", priorityEnabled).commit();
        return resolver;
    }

    /** The provider primes itself on a background task; let it end before the next test's application. */
    @After
    public void waitForPriming() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void messagePriorityIsInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = resolver(true);
        Uri message = MESSAGE;

        ContentValues values = new ContentValues();
        values.put("priority_state", 4L);
        assertNotNull(resolver.insert(message, values));
        assertEquals(4L, priorityState(resolver, message));

        values.put("priority_state", 1L);
        // An id uri update goes through the insert-or-replace path and reports no count.
        resolver.update(message, values, null, null);
        assertEquals(1L, priorityState(resolver, message));

        assertEquals(1, resolver.delete(message, null, null));
        assertEquals(-1L, priorityState(resolver, message));
    }

    @Test
    public void theTypeUriWithoutSelectionDeletesEveryMessage() {
        ContentResolver resolver = resolver(true);
        ContentValues values = new ContentValues();
        values.put("priority_state", 4L);
        resolver.insert(MESSAGE, values);

        assertEquals(1, resolver.delete(Uri.parse(
                "content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message"), null, null));
        assertEquals(-1L, priorityState(resolver, MESSAGE));
    }

    @Test
    public void writesAreRefusedWhilePriorityIsOff() {
        ContentResolver resolver = resolver(false);
        ContentValues values = new ContentValues();
        values.put("priority_state", 4L);
        assertThrows(OperationCanceledException.class, () -> resolver.insert(MESSAGE, values));
    }
}
