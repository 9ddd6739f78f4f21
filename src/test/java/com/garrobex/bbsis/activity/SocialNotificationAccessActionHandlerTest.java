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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SocialNotificationAccessActionHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean doNotAsk() {
        return app.getSharedPreferences(app.getString(R.string.social_preferences_name), 0)
                .getBoolean(app.getString(R.string.social_do_not_ask_key), false);
    }

    @Test
    public void doNotAskIsKeptAndTheScreenCloses() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Intent intent = new Intent("com.garrobex.bbsis.notification.NOTIFICATION_DO_NOT_ASK")
                .setClass(app, SocialNotificationAccessActionHandler.class);

        ActivityController<SocialNotificationAccessActionHandler> controller =
                Robolectric.buildActivity(SocialNotificationAccessActionHandler.class, intent).create();

        assertTrue(doNotAsk());
        assertTrue(controller.get().isFinishing());
    }
}
