package com.garrobex.unified.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each unified provider answers its local authority with the rows of the profile's provider:
 * UnifiedAccountProvider, UnifiedAnalyticsProvider, UnifiedCalendarProvider,
 * UnifiedCertificateProvider, UnifiedMessageProvider, UnifiedMimeTypeRegistryProvider and
 * UnifiedNoteProvider, one test each.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedProvidersTest {

    /** A profile provider: one row naming the path it was asked for. */
    public static class ProfileRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "path"});
            c.addRow(new Object[] {1L, uri.getAuthority() + uri.getPath()});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private static String unified(String profileAuthority, String localAuthority, String path, String sortOrder) {
        Robolectric.setupContentProvider(ProfileRows.class, profileAuthority);
        Uri uri = Uri.parse("content://" + localAuthority + "/" + path);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, sortOrder)) {
            cursor.moveToFirst();
            return cursor.getString(1);
        }
    }

    @Test
    public void accounts() {
        assertEquals("com.garrobex.account.provider/account",
                unified("com.garrobex.account.provider", "com.garrobex.unified.account.provider", "account", null));
    }

    @Test
    public void analytics() {
        assertEquals("com.garrobex.analytics/contact",
                unified("com.garrobex.analytics", "com.garrobex.unified.analytics.provider", "contact", null));
    }

    @Test
    public void calendars() {
        assertEquals("com.android.calendar/events",
                unified("com.android.calendar", "com.garrobex.unified.calendar.provider", "events", "title COLLATE LOCALIZED ASC"));
    }

    @Test
    public void calendarTitlesMustBeSortedLocalized() {
        assertThrows(IllegalArgumentException.class,
                () -> unified("com.android.calendar", "com.garrobex.unified.calendar.provider", "events", "title ASC"));
    }

    @Test
    public void certificates() {
        assertEquals("com.garrobex.cert.provider/certificates",
                unified("com.garrobex.cert.provider", "com.garrobex.unified.cert.provider", "certificates", null));
    }

    @Test
    public void messages() {
        assertEquals("com.garrobex.message.provider/message",
                unified("com.garrobex.message.provider", "com.garrobex.unified.message.provider", "message", "timestamp"));
    }

    @Test
    public void mimeTypeRegistry() {
        assertEquals("com.garrobex.account.registry/mimetype",
                unified("com.garrobex.account.registry", "com.garrobex.unified.account.registry", "mimetype", null));
    }

    @Test
    public void noteTags() {
        assertEquals("com.garrobex.note.provider/tag",
                unified("com.garrobex.note.provider", "com.garrobex.unified.note.provider", "tag", "name"));
    }

    @Test
    public void writesAreRefused() {
        Uri uri = Uri.parse("content://com.garrobex.unified.message.provider/message");
        assertThrows(UnsupportedOperationException.class,
                () -> RuntimeEnvironment.getApplication().getContentResolver().insert(uri, new ContentValues()));
    }
}
