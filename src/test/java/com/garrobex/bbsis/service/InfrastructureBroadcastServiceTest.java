package com.garrobex.bbsis.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimBaseService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureBroadcastServiceTest {

    @Test
    public void resumeIntentCreatesTheSocialChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel("social_channel_id"));

        Intent intent = new Intent("com.garrobex.infrastructure.PIM_RESUME");
        InfrastructureBroadcastService service = Robolectric.buildService(InfrastructureBroadcastService.class, intent).create().get();
        Method handle = PimBaseService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);

        assertNotNull(manager.getNotificationChannel("social_channel_id"));
    }
}
