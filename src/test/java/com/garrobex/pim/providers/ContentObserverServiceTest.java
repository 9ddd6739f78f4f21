package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.garrobex.concierge.ConciergeContract;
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
}
