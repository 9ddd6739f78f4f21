package com.garrobex.triggeredintent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.triggeredintent.internal.TriggerContract;
import com.garrobex.triggeredintent.service.TriggerBroadcastReceiver;
import com.garrobex.triggeredintent.service.TriggerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TriggeredIntentTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private SimpleIntent reminder;

    @Before
    public void build() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        reminder = new SimpleIntent.Builder()
                .setAction("com.garrobex.tasks.REMINDER")
                .setData(Uri.parse("content://com.garrobex.tasks/task/7"))
                .setInvocationType(TriggeredIntentConstants.INTENT_TYPE_START_BROADCAST)
                .build();
    }

    private int count(Uri uri, String column, String value) {
        try (Cursor cursor = application.getContentResolver().query(uri, null, column + " = ?", new String[] {value}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aTimeTriggerIsStoredAndItsServiceSchedulesTheWakeup() {
        long soon = System.currentTimeMillis() + 30000L;
        TriggeredIntent trigger = new TimeTriggeredIntent.Builder(reminder, soon)
                .addEntityUri(Uri.parse("content://com.garrobex.tasks/task/7")).build();
        assertEquals(0, TriggeredIntentUtility.set(application, Collections.singletonList(trigger)));
        assertEquals(1, count(TriggerContract.TriggerIntent.CONTENT_URI, TriggerContract.TriggerIntent.INTENT_URI,
                "content://com.garrobex.tasks/task/7"));
        assertEquals(1, count(TriggerContract.Trigger.CONTENT_URI, TriggerContract.Trigger.TRIGGER_DATA, Long.toString(soon)));

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(TriggerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(TriggerService.class, started).create().get().onHandleIntent(started);

        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        assertEquals(soon, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // The alarm's broadcast reaches the trigger receiver, which hands it back to the service.
        Intent wakeup = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        new TriggerBroadcastReceiver().onReceive(application, wakeup);
        assertEquals(TriggerService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aTriggerSetTwiceIsStoredOnce() {
        long soon = System.currentTimeMillis() + 45000L;
        TriggeredIntent trigger = new TimeTriggeredIntent.Builder(reminder, soon).build();
        TriggeredIntentUtility.set(application, Collections.singletonList(trigger));
        TriggeredIntentUtility.set(application, Collections.singletonList(trigger));
        assertEquals(1, count(TriggerContract.Trigger.CONTENT_URI, TriggerContract.Trigger.TRIGGER_DATA, Long.toString(soon)));
    }

    private void runStartedServices() {
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(TriggerService.class, started).create().get().onHandleIntent(started);
        }
    }

    @Test
    public void aCancelledTriggersRowsAreDeletedOnceTheServiceHasCancelledIt() {
        Uri task = Uri.parse("content://com.garrobex.tasks/task/9");
        SimpleIntent other = new SimpleIntent.Builder(reminder).setData(task).build();
        TriggeredIntentUtility.set(application, Collections.singletonList(
                new TimeTriggeredIntent.Builder(other, System.currentTimeMillis() + 60000L).addEntityUri(task).build()));
        runStartedServices();
        assertEquals(TriggeredIntentConstants.ERROR_NONE, TriggeredIntentUtility.cancel(application, other));
        runStartedServices();
        assertEquals(0, count(TriggerContract.TriggerIntent.CONTENT_URI, TriggerContract.TriggerIntent.INTENT_URI, task.toString()));
        assertEquals(0, count(TriggerContract.TriggerEntity.CONTENT_URI, TriggerContract.TriggerEntity.ENTITY_URI, task.toString()));
    }

    @Test
    public void cancelFlagsTheIntentOnceAndThenFindsNothing() {
        SimpleIntent other = new SimpleIntent.Builder(reminder).setData(Uri.parse("content://com.garrobex.tasks/task/8")).build();
        TriggeredIntent trigger = new TimeTriggeredIntent.Builder(other, System.currentTimeMillis() + 60000L).build();
        TriggeredIntentUtility.set(application, Collections.singletonList(trigger));
        assertEquals(TriggeredIntentConstants.ERROR_NONE, TriggeredIntentUtility.cancel(application, other));
        assertEquals(TriggeredIntentConstants.ERROR_ITEM_NOT_FOUND, TriggeredIntentUtility.cancel(application, other));
    }
}
