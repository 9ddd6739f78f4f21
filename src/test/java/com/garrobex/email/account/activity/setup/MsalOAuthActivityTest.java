package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MSAL sign-in screen closes with result 3 when its provider has no OAuth application settings. */
@RunWith(RobolectricTestRunner.class)
public class MsalOAuthActivityTest {

    @Test
    public void providerWithoutOAuthSettingsEndsWithResultThree() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsalOAuthActivity.class)
                .putExtra("email_address", "ann@example.org")
                .putExtra("provider", "office365");
        MsalOAuthActivity activity = Robolectric.buildActivity(MsalOAuthActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
    }
}
