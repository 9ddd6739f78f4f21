package com.garrobex.modcalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterceptorCheckIcsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptedMeetingReplyGoesToTheMeetingHistory() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentValues message = new ContentValues();
        message.put("mime_type", "vnd.android.cursor.item/vnd.bb.meeting-message");
        message.put("state", 0x80000000000L);
        Bundle extras = new Bundle();
        extras.putParcelable("com.garrobex.message.extras.MESSAGE_VALUES", message);

        Intent intercept = new Intent("com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE")
                .setDataAndType(Uri.parse("content://com.garrobex.message.provider/message/5"),
                        "vnd.android.cursor.item/vnd.bb.email-message")
                .setClass(app, InterceptorCheckIcs.class);
        app.sendOrderedBroadcast(intercept, null, null, null, 0, null, extras);
        shadowOf(Looper.getMainLooper()).idle();

        Intent history = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY".equals(sent.getAction())) {
                history = sent;
            }
        }
        assertEquals(3, history.getIntExtra("action_type", -1));
        assertEquals(1, history.getIntExtra("source_type", -1));
    }
}
