package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
