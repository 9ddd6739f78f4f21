package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import calllog.stub.CallLogStubProvider;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.priority.provider.PriorityContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContentObserverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private ServiceController<ContentObserverService> start() {
        ServiceController<ContentObserverService> controller = Robolectric.buildService(ContentObserverService.class,
                new Intent().setClassName(app, ContentObserverService.class.getName())).create();
        controller.startCommand(0, 1);
        return controller;
    }

    @Test
    public void startWatchesContactsPrioritiesAndCallLogsUntilDestroyed() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ServiceController<ContentObserverService> controller = start();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        assertEquals(1, resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
        assertEquals(1, resolver.getContentObservers(PriorityContract.BASE_URI).size());
        assertTrue(resolver.getContentObservers(CallLog.Calls.CONTENT_URI).iterator().next()
                instanceof CallLogContentObserver);

        controller.destroy();
        assertTrue(resolver.getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
        assertTrue(resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }

    private int mirroredCalls() {
        try (Cursor cursor = app.getContentResolver().query(DatagraphContract.entityUri, new String[] {"uri"},
                "mime_type=?", new String[] {"vnd.android.cursor.item/calls"}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void callsInsertedIntoTheCallLogAreMirroredIntoTheDataGraph() throws InterruptedException {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
        ServiceController<ContentObserverService> controller = start();
        for (String number : new String[] {"5550100", "5550199"}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.DATE, System.currentTimeMillis());
            call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
            call.put(CallLog.Calls.PHONE_ACCOUNT_ID, "1");
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        // The observer mirrors on its own thread.
        for (int i = 0; i < 200 && mirroredCalls() < 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(2, mirroredCalls());
        controller.destroy();
    }
}
