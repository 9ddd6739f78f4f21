package com.garrobex.universalsearch.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import common.ProviderBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedProvidersTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** Another application's provider: one row naming the path it was asked for. */
    public static class SourceProvider extends ProviderBase {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[] {"authority", "path"});
            rows.addRow(new Object[] {uri.getAuthority(), uri.getPath()});
            return rows;
        }
    }

    private Cursor query(String authority, String path) {
        return application.getContentResolver().query(Uri.parse("content://" + authority + path), null, null, null, null);
    }

    @Test
    public void externalSourcesAreQueriedOnTheirOwnAuthority() {
        Robolectric.setupContentProvider(SourceProvider.class, "media");
        try (Cursor cursor = query("com.garrobex.unified.media.provider", "/external/images")) {
            cursor.moveToFirst();
            assertEquals("media", cursor.getString(0));
            assertEquals("/external/images", cursor.getString(1));
        }
        Robolectric.setupContentProvider(SourceProvider.class, "com.bbm.enterprise");
        try (Cursor cursor = query("com.garrobex.unified.bbme.provider", "/conversations")) {
            cursor.moveToFirst();
            assertEquals("com.bbm.enterprise", cursor.getString(0));
        }
        // The browser names no source, and BBM's source is the provider of its package, once installed.
        assertNull(query("com.garrobex.unified.browser.provider", "/history"));
        assertNull(query("com.garrobex.unified.bbm.provider", "/chats"));

        ProviderInfo bbmProvider = new ProviderInfo();
        bbmProvider.authority = "com.bbm.search";
        PackageInfo bbm = new PackageInfo();
        bbm.packageName = "com.bbm";
        bbm.providers = new ProviderInfo[] {bbmProvider};
        shadowOf(application.getPackageManager()).installPackage(bbm);
        Robolectric.setupContentProvider(SourceProvider.class, "com.bbm.search");
        try (Cursor cursor = query("com.garrobex.unified.bbm.provider", "/chats")) {
            cursor.moveToFirst();
            assertEquals("com.bbm.search", cursor.getString(0));
        }
    }

    @Test
    public void extendedSearchAnswersWithTheExtendedProvidersRows() {
        Uri uri = Uri.parse("content://com.garrobex.unified.extended.provider").buildUpon()
                .appendQueryParameter("search", "weather").build();
        try (Cursor cursor = application.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Search the web", cursor.getString(cursor.getColumnIndex("primary_text")));
        }
    }
}
