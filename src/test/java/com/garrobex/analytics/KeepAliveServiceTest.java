package com.garrobex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void answersPingsAndKeepsTheProviderUp() throws Exception {
        KeepAliveService service = Robolectric.setupService(KeepAliveService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeepAliveService.class);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));

        IBinder binder = service.onBind(intent);
        assertNotNull(binder);
        new Messenger(binder).send(Message.obtain(null, 1));
        ShadowLooper.idleMainLooper();

        assertEquals("KeepAlive", RuntimeEnvironment.getApplication().getContentResolver()
                .getType(Uri.parse("content://com.garrobex.analytics.keepalive/ping")));
    }
}
