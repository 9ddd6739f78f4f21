package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.account.setup.AccountSetupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ADAL sign-in screen reads its provider's OAuth settings and asks ADAL for a token. */
@RunWith(RobolectricTestRunner.class)
public class AdalOAuthActivityTest {

    private static AdalOAuthActivity start(String provider) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdalOAuthActivity.class)
                .putExtra("email_address", "ann@example.org")
                .putExtra("provider", provider);
        return Robolectric.buildActivity(AdalOAuthActivity.class, intent).setup().get();
    }

    @Test
    public void providerWithoutResourceEndsWithResultThree() {
        AdalOAuthActivity activity = start("office365");
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void configuredProviderSignsInAndClosesWithoutTokenWhenAdalFails() {
        Context context = RuntimeEnvironment.getApplication();
        AccountSetupUtils.savePreferenceString(context, "azure", "ann@example.org", "endpoint",
                "https://login.example.org/common");
        AccountSetupUtils.savePreferenceString(context, "azure", "ann@example.org", "clientId", "client-1");
        AccountSetupUtils.savePreferenceString(context, "azure", "ann@example.org", "adal_eas_resource",
                "https://mail.example.org");
        AdalOAuthActivity activity = start("azure");
        // The stand-in reports an error: the screen closes without the token result 1.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
