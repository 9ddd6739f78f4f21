package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.eas.service.EasTestAccount;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tasks sync adapter, served by its host service, brings the server's tasks into the task
 * provider (the tasks app is freshly installed, so its licence is on trial).
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedTaskSyncServiceTest {

    @Test
    public void hostedTasksAdapterSyncsTheServersTasksIntoTheTaskProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        EasTestAccount.installApp(context, "com.garrobex.tasks");
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder tasks = server.addFolder("0", "Tasks", 7);
            server.addItem(tasks, EasStubServer.node("AirSync", "ApplicationData")
                    .add("Tasks", "Subject", "File the report").add("Tasks", "Importance", "2")
                    .add("Tasks", "Complete", "0"));
            EasTestAccount.create(context, server, "tasks");

            EasTestAccount.sync(Robolectric.setupService(UnifiedTaskSyncService.class).getSyncAdapter(), "com.garrobex.task.provider");

            assertEquals("File the report|2|0", EasTestAccount.waitForValue(() -> {
                try (Cursor c = resolver.query(Uri.parse("content://com.garrobex.task.provider/task"),
                        new String[] {"subject", "importance", "complete"}, "syncServerId=?", new String[] {"1:2"}, null)) {
                    return c != null && c.moveToFirst() ? c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) : null;
                }
            }));
        }
    }
}
