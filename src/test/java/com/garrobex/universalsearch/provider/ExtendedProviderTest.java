package com.garrobex.universalsearch.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtendedProviderTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private Cursor search(String limit) {
        Uri uri = Uri.parse("content://com.garrobex.universalsearch.extended.provider").buildUpon()
                .appendQueryParameter("search", "weather").appendQueryParameter("limit", limit).build();
        return application.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void aSearchOffersTheWebThenTheAppsThatSearch() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = "Example search";
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.example.search.Search";
        info.activityInfo.packageName = "com.example.search";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.search";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.gms.actions.SEARCH_ACTION"), info);

        try (Cursor cursor = search("0")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Search the web", cursor.getString(cursor.getColumnIndex("primary_text")));
            assertEquals("weather", new JSONObject(cursor.getString(cursor.getColumnIndex("data"))).getString("SEARCHQUERY"));
            cursor.moveToNext();
            assertEquals("com.example.search/com.example.search.Search", cursor.getString(cursor.getColumnIndex("viewinfo")));
        }
        // The web row alone reaches a limit of 1, so the third-party group is left out.
        try (Cursor cursor = search("1")) {
            assertEquals(1, cursor.getCount());
        }
    }
}
