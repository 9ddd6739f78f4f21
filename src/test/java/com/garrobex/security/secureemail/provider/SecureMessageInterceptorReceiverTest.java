package com.garrobex.security.secureemail.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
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
public class SecureMessageInterceptorReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void interceptedSignedMessageComesBackMarkedSigned() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues values = new ContentValues();
        values.put("_id", 7L);
        values.put("account_id", 1L);
        values.put("message_class", 30);
        values.put("state", 1L);
        Bundle extras = new Bundle();
        extras.putParcelable("com.garrobex.message.extras.MESSAGE_VALUES", values);
        Intent intent = new Intent("com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE");
        intent.setDataAndType(Uri.parse("content://com.garrobex.message/message/7"),
                "vnd.android.cursor.item/vnd.bb.email-message");
        intent.setClass(application, SecureMessageInterceptorReceiver.class);
        final Bundle[] result = new Bundle[1];
        final int[] code = new int[1];
        application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                result[0] = getResultExtras(false);
                code[0] = getResultCode();
            }
        }, null, 0, null, extras);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1000, code[0]);
        ContentValues saved = result[0].getParcelable("com.garrobex.message.extras.MESSAGE_VALUES");
        assertEquals(Long.valueOf(0x400001L), saved.getAsLong("state"));
    }
}
