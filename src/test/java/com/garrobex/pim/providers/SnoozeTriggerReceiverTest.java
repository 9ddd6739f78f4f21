package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.triggeredintent.service.TriggerBroadcastReceiver;
import com.garrobex.triggeredintent.service.TriggerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnoozeTriggerReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountProviderChangeIsRelayedToTheSystemStateService() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        app.sendBroadcast(new Intent("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED")
                .setDataAndType(Uri.parse("content://com.garrobex.account.provider/account/delete/5"),
                        "vnd.android.cursor.item/vnd.blackberry.account")
                .setClass(app, SnoozeTriggerPimReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent relay = shadowOf(app).getNextStartedService();
        assertEquals(SystemStateIntentService.class.getName(), relay.getComponent().getClassName());
        assertEquals("com.garrobex.action.AccountChange", relay.getAction());
        assertEquals("content://com.garrobex.account.provider/account/delete/5", relay.getStringExtra("uri"));
    }

    private static final String ITEM = "content://com.garrobex.message.provider/message/5";

    private long systemState() {
        try (Cursor cursor = app.getContentResolver().query(DatagraphContract.entityUri, new String[] {"system_state"},
                "uri=?", new String[] {ITEM}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Runs the services started so far, as the system would, one after another. */
    private void runStartedServices() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(TriggerService.class.getName())) {
                Robolectric.buildIntentService(TriggerService.class, started).create().get().onHandleIntent(started);
            } else {
                Robolectric.buildIntentService(SystemStateIntentService.class, started).create().get().onHandleIntent(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSnoozedItemIsMarkedSnoozedAndItsTriggerMarksItExpired() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentValues item = new ContentValues();
        item.put("uri", ITEM);
        item.put("account_id", 1L);
        item.put("duid", 5L);
        item.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        item.put("primary_text", "Ann");
        item.put("system_state", 64L | 8L | 2L);
        app.getContentResolver().insert(DatagraphContract.entityUri, item);

        app.startService(new Intent("com.garrobex.action.Snooze", Uri.parse(ITEM)).setClass(app, SystemStateIntentService.class)
                .putExtra("snooze_uri", "reminder://com.garrobex.reminder/104?time=" + (System.currentTimeMillis() + 60000L)));
        runStartedServices();
        // Snoozed (1); expired (2), snooze started (64) and 8 cleared.
        assertEquals(1L, systemState());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new TriggerBroadcastReceiver().onReceive(app, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        runStartedServices();
        assertEquals(2L, systemState());
    }
}
