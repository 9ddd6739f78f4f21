package com.garrobex.unified.provider;

import static org.junit.Assert.assertEquals;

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
public class UnifiedSettingsProviderTest {

    /** The profile's settings provider: one row, and counts of what it was asked to change. */
    public static class ProfileSettings extends ContentProvider {
        static Uri lastUri;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            lastUri = uri;
            MatrixCursor c = new MatrixCursor(new String[] {"name", "value"});
            c.addRow(new Object[] {"sound", "on"});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { lastUri = uri; return 2; }
        @Override public int delete(Uri uri, String s, String[] a) { lastUri = uri; return 3; }
    }

    @Test
    public void readsAndWritesTheProfileSettingsThroughTheUnifiedAuthority() {
        Robolectric.setupContentProvider(ProfileSettings.class, "com.garrobex.settings.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri unified = Uri.parse("content://com.garrobex.unified.settings.provider/settings");

        try (Cursor cursor = resolver.query(unified, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("on", cursor.getString(cursor.getColumnIndexOrThrow("value")));
        }
        assertEquals("content://com.garrobex.settings.provider/settings", ProfileSettings.lastUri.toString());

        ContentValues values = new ContentValues();
        values.put("value", "off");
        assertEquals(2, resolver.update(unified, values, "name=?", new String[] {"sound"}));
        assertEquals(3, resolver.delete(unified, "name=?", new String[] {"sound"}));
    }
}
