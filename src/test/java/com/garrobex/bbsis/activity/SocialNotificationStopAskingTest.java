package com.garrobex.bbsis.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.infrastructure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialNotificationStopAskingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean doNotAsk() {
        return app.getSharedPreferences(app.getString(R.string.social_preferences_name), 0)
                .getBoolean(app.getString(R.string.social_do_not_ask_key), false);
    }

    private SocialNotificationStopAsking open() {
        Intent intent = new Intent("com.garrobex.bbsis.notification.NOTIFICATION_DO_NOT_ASK")
                .setClass(app, SocialNotificationStopAsking.class);
        return Robolectric.buildActivity(SocialNotificationStopAsking.class, intent).create().get();
    }

    @Test
    public void optOutIsStoredAndTheScreenCloses() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        assertTrue(open().isFinishing());
        assertTrue(doNotAsk());
    }
}
