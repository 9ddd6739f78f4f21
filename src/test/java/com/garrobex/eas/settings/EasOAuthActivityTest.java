package com.garrobex.eas.settings;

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

/** The ActiveSync sign-in screen takes the "azure" OAuth settings of the account's address. */
@RunWith(RobolectricTestRunner.class)
public class EasOAuthActivityTest {

    private static EasOAuthActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EasOAuthActivity.class)
                .putExtra("email_address", "bob@example.org");
        return Robolectric.buildActivity(EasOAuthActivity.class, intent).setup().get();
    }

    @Test
    public void missingAzureSettingsEndWithResultThree() {
        EasOAuthActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void azureSettingsStartSignInThatClosesWithoutTokenWhenAdalFails() {
        Context context = RuntimeEnvironment.getApplication();
        AccountSetupUtils.savePreferenceString(context, "azure", "bob@example.org", "endpoint",
                "https://login.example.org/common");
        AccountSetupUtils.savePreferenceString(context, "azure", "bob@example.org", "clientId", "client-1");
        AccountSetupUtils.savePreferenceString(context, "azure", "bob@example.org", "adal_eas_resource",
                "https://mail.example.org");
        EasOAuthActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
