package com.garrobex.security.secureemail.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TpKeyChainActivityTest {

    @Test
    public void asksForTheKeyStoreUnlockAndFinishesOnItsAnswer() {
        Intent start = new Intent().putExtra("API_LOCK_SESSION_KEY", 42L);
        ActivityController<TpKeyChainActivity> controller =
                Robolectric.buildActivity(TpKeyChainActivity.class, start).setup();
        ShadowActivity shadow = shadowOf(controller.get());

        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.credentials.UNLOCK", request.intent.getAction());

        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }
}
