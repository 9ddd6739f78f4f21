package com.garrobex.security.secureemail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;

import contract.DecodedInfoColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureMessageProviderTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;

    @Before
    public void grant() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        resolver = application.getContentResolver();
    }

    @Test
    public void decodedInfoRowsAreInsertedQueriedUpdatedAndDeleted() {
        // The provider's first query clears the decoded cache, so it runs before the insert.
        resolver.query(DecodedInfoColumns.CONTENT_URI, new String[] {"_id"}, null, null, null).close();
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("message_id", 7L);
        values.put("encoding", 0);
        values.put("decode_error", 0);
        values.put("signed_by", "alice@example.com");
        Uri row = resolver.insert(DecodedInfoColumns.CONTENT_URI, values);
        long id = ContentUris.parseId(row);

        try (Cursor c = resolver.query(DecodedInfoColumns.CONTENT_URI, DecodedInfoColumns.PROJECTION,
                "message_id=?", new String[] {"7"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(0));
            assertEquals("alice@example.com", c.getString(c.getColumnIndex("signed_by")));
        }

        ContentValues update = new ContentValues();
        update.put("signed_by", "bob@example.com");
        assertEquals(1, resolver.update(row, update, null, null));
        try (Cursor c = resolver.query(row, new String[] {"signed_by"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bob@example.com", c.getString(0));
        }

        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor c = resolver.query(DecodedInfoColumns.CONTENT_URI, new String[] {"_id"}, "account_id=?",
                new String[] {"1"}, null)) {
            assertFalse(c.moveToFirst());
        }
    }
}
