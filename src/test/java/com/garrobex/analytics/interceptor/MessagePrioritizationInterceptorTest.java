package com.garrobex.analytics.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import analytics.provider.CustomNotificationTable;
import analytics.provider.UserCreatedRuleTable;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagePrioritizationInterceptorTest {

    @Test
    public void messageMatchingARuleIsMarkedAndGetsTheRuleAlert() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = application.getContentResolver();

        ContentValues rule = new ContentValues();
        rule.put("name", "Budget mail");
        rule.put("enabled", 1);
        rule.put("account_id", -1L);
        rule.put("account_name", "");
        rule.put("folder_id", -1L);
        rule.put("subject", "budget");
        long ruleId = ContentUris.parseId(resolver.insert(UserCreatedRuleTable.contentUri, rule));
        ContentValues notification = new ContentValues();
        notification.put("name", "Budget alert");
        notification.put("enabled", 1);
        notification.put("is_level_one", 1);
        notification.put("rule_id", ruleId);
        long notificationId = ContentUris.parseId(resolver.insert(CustomNotificationTable.contentUri, notification));

        ContentValues message = new ContentValues();
        message.put("_id", 9L);
        message.put("account_id", 1L);
        message.put("subject", "Q3 Budget review");
        message.put("state", 2L);
        Bundle initial = new Bundle();
        initial.putParcelable("com.garrobex.message.extras.MESSAGE_VALUES", message);
        Intent intent = new Intent("com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE");
        intent.setDataAndType(Uri.parse("content://com.garrobex.account.provider/account/1"),
                "vnd.android.cursor.item/vnd.bb.email-message");
        // The manifest entry needs the internal permission of its sender; the receiver itself is
        // registered here so that only it gets the ordered broadcast.
        application.registerReceiver(new MessagePrioritizationInterceptor(),
                new IntentFilter("com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE",
                        "vnd.android.cursor.item/vnd.bb.email-message"), Context.RECEIVER_NOT_EXPORTED);
        Bundle[] result = new Bundle[1];
        application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, initial);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(result[0]);
        ContentValues values = result[0].getParcelable("com.garrobex.message.extras.MESSAGE_VALUES");
        assertEquals(8192L, values.getAsLong("state") & 8192L);
        ContentValues extras = result[0].getParcelable("com.garrobex.message.extras.MESSAGE_EXTRAS");
        assertEquals(CustomNotificationTable.contentUri + "/" + notificationId,
                extras.getAsString("com.garrobex.intent.extra.CUSTOM_ALERT_URI"));
    }
}
