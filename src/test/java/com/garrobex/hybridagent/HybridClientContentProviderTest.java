package com.garrobex.hybridagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.garrobex.hybridagentclient.CrossProfileUris;
import com.garrobex.hybridagentclient.HybridContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HybridClientContentProviderTest {

    @Test
    public void rowsGoThroughTheClientProviderAndTheAgentToTheTargetProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // A real resolver drops the user id in front of the authority; the test host needs it registered.
        shadowOf(Robolectric.setupContentProvider(HybridRPCContentProvider.class, "0@hybridrpccontentprovider"))
                .setCallingPackage(app.getPackageName());
        ContentResolver resolver = app.getContentResolver();
        Uri remote = CrossProfileUris.buildProfileUri(Uri.parse("content://com.garrobex.triggeredintent/clientintent"),
                0, Process.myUid());

        ContentValues values = new ContentValues();
        values.put("intent_action", "com.garrobex.test.REMIND");
        values.put("intent_mime_type", "");
        values.put("intent_uri", "content://com.garrobex.tasks/task/5");
        values.put("intent_type", 3);
        values.put("intent_component", "");
        assertNotNull(resolver.insert(remote, values));
        try (Cursor cursor = resolver.query(remote, null, "intent_uri = ?", new String[] {"content://com.garrobex.tasks/task/5"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(1, resolver.delete(remote, "intent_uri = ?", new String[] {"content://com.garrobex.tasks/task/5"}));
    }

    @Test
    public void anObserverUnregisteredFromTheOtherProfileHearsNoMoreChanges() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Robolectric.setupContentProvider(HybridRPCContentProvider.class, "0@hybridrpccontentprovider"))
                .setCallingPackage(app.getPackageName());
        Uri uri = Uri.parse("content://com.garrobex.triggeredintent/clientintent");
        AtomicInteger changes = new AtomicInteger();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        };
        HybridContentResolver.registerObserver(observer, uri, false, 0, app, Process.myUid());
        app.getContentResolver().notifyChange(uri, null);
        // Registered a second time before it is unregistered: both registrations go.
        HybridContentResolver.registerObserver(observer, uri, false, 0, app, Process.myUid());
        HybridContentResolver.unregisterObserver(observer, app, Process.myUid());
        app.getContentResolver().notifyChange(uri, null);
        assertEquals(1, changes.get());
    }
}
