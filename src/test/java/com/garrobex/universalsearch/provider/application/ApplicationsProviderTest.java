package com.garrobex.universalsearch.provider.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsProviderTest {
    private static final Uri URI = Uri.parse("content://com.garrobex.universalsearch.applications.provider");
    private final Application application = RuntimeEnvironment.getApplication();

    private void addLauncherActivity(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private Cursor search(String text, String limit) {
        return application.getContentResolver().query(URI.buildUpon().appendQueryParameter("search", text)
                .appendQueryParameter("limit", limit).build(), null, null, null, null);
    }

    @Test
    public void appsAreFoundByTheStartOfTheirLabelOrOfAWord() {
        addLauncherActivity("com.example.camera", "Camera");
        addLauncherActivity("com.example.open", "Open Camera");
        addLauncherActivity("com.example.webcam", "Webcam");
        Robolectric.buildContentProvider(ApplicationsProvider.class).create("com.garrobex.universalsearch.applications.provider");
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor cursor = search(" CAM ", "10")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Camera", cursor.getString(cursor.getColumnIndex("label")));
            assertEquals("com.example.camera", cursor.getString(cursor.getColumnIndex("package_name")));
        }
        try (Cursor cursor = search("cam", "1")) {
            assertEquals(1, cursor.getCount());
        }
        try (Cursor cursor = search("cam", "none")) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void anAppInstalledAfterTheFirstSearchIsFound() {
        Robolectric.buildContentProvider(ApplicationsProvider.class).create("com.garrobex.universalsearch.applications.provider");
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor cursor = search("maps", "10")) {
            assertEquals(0, cursor.getCount());
        }

        addLauncherActivity("com.example.maps", "Maps");
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor cursor = search("maps", "10")) {
            assertEquals(1, cursor.getCount());
        }
    }
}
