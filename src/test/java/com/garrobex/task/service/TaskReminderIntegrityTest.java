package com.garrobex.task.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import crypto.ProviderProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.provider.uris.TaskPropertyUris;

@RunWith(RobolectricTestRunner.class)
public class TaskReminderIntegrityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startedTaskService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (TaskIntentService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("TaskIntentService not started");
    }

    @Test
    public void pimResumeChecksTheRemindersAgainstTheTasksApp() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        app.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_RESUME"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = startedTaskService();
        assertEquals("com.garrobex.intent.action.TASK_CHECK_INTEGRITY", check.getAction());

        Robolectric.buildService(TaskIntentService.class, check).create().get().onHandleIntent(check);
        // Without the tasks app installed no reminder is allowed.
        assertEquals("false", ProviderProperties.getProperty(app, TaskPropertyUris.propertyUri,
                "app.reminders.isRemindersAllowed"));
    }

    @Test
    public void onlyTheTasksAppsPackageChangesCheckTheReminders() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        for (String pkg : new String[] {"com.example.game", "com.garrobex.tasks"}) {
            new TaskBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        }
        assertEquals("com.garrobex.intent.action.TASK_CHECK_INTEGRITY", startedTaskService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
