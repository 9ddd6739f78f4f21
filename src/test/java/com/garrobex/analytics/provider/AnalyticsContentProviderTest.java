package com.garrobex.analytics.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsContentProviderTest {

    @Test
    public void contactRowsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri contacts = Uri.parse("content://com.garrobex.analytics/contact");

        ContentValues values = new ContentValues();
        values.put("display_name", "Ann");
        values.put("address", "ann@example.com");
        values.put("address_category", "email");
        Uri row = resolver.insert(contacts, values);
        assertNotNull(row);
        long id = ContentUris.parseId(row);

        try (Cursor cursor = resolver.query(contacts, new String[] {"_id", "display_name"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(id, cursor.getLong(0));
            assertEquals("Ann", cursor.getString(1));
        }

        values.clear();
        values.put("display_name", "Ann Lee");
        assertEquals(1, resolver.update(contacts, values, "_id=?", new String[] {String.valueOf(id)}));
        try (Cursor cursor = resolver.query(contacts, new String[] {"display_name"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Ann Lee", cursor.getString(0));
        }

        assertEquals(1, resolver.delete(contacts, "address=?", new String[] {"ann@example.com"}));
        try (Cursor cursor = resolver.query(contacts, new String[] {"_id"}, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
