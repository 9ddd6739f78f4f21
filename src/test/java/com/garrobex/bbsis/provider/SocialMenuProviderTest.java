package com.garrobex.bbsis.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialMenuProviderTest {

    @Test
    public void answersWhetherNotificationAccessIsGranted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.garrobex.bbsis");

        Bundle before = resolver.call(uri, "checkNotificationAccess", null, null);
        assertFalse(before.getBoolean("hasAccess"));

        Settings.Secure.putString(resolver, "enabled_notification_listeners",
                "com.garrobex.infrastructure/com.garrobex.bbsis.service.NotificationTrayService");
        Bundle after = resolver.call(uri, "checkNotificationAccess", null, null);
        assertTrue(after.getBoolean("hasAccess"));
    }
}
