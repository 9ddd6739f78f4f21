package com.garrobex.bbsis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTrayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static StatusBarNotification posted(String packageName, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle("Ana")
                .setContentText(text)
                .setTicker(text)
                .build();
        return new StatusBarNotification(packageName, packageName, 7, "tag", 0, 0, 0, notification,
                Process.myUserHandle(), 1000L);
    }

    @Test
    public void aSocialNoticeBecomesAMessageBundle() {
        Bundle bundle = NotificationTrayService.buildBundle(posted("com.twitter.android", "See you at noon"), false, app);

        assertTrue(bundle.getBoolean("notice"));
        assertEquals("com.twitter.android", bundle.getString("string_package_name"));
        assertEquals("7", bundle.getString("bundle_id"));
        assertEquals("See you at noon", bundle.getCharSequence("charsequence_ticker_text").toString());
        assertEquals(Integer.toString("See you at noon".hashCode()), bundle.getCharSequence("server_conv_id").toString());
    }

    @Test
    public void removalsMarkReadAndUnknownOrEmptyNoticesAreIgnored() {
        Bundle removed = NotificationTrayService.buildBundle(posted("com.twitter.android", "bye"), true, app);
        assertTrue(removed.getBoolean("remove"));
        assertFalse(removed.containsKey("notice"));

        assertTrue(NotificationTrayService.shouldIgnore(posted("com.example.calculator", "1+1"), false, app));
        assertTrue(NotificationTrayService.shouldIgnore(posted("com.twitter.android", ""), false, app));
        assertFalse(NotificationTrayService.shouldIgnore(posted("com.twitter.android", "New connection"), false, app));
    }
}
