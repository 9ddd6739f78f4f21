package com.garrobex.bbsis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationIntentTriggerTest {

    @Test
    public void aCallLogItemWithoutItsOwnIntentOpensTheCallLog() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Intent trigger = new Intent("com.garrobex.bbsis.notification.NOTIFICATION_TRIGGER")
                .setClass(app, NotificationIntentTrigger.class)
                .setDataAndType(Uri.parse("content://com.garrobex.message/message/5"),
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.calllogs");

        NotificationIntentTrigger activity = Robolectric.buildActivity(NotificationIntentTrigger.class, trigger).create().get();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("vnd.android.cursor.dir/calls", opened.getType());
        assertTrue(activity.isFinishing());
    }
}
