package com.garrobex.infrastructure.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.infrastructure.R;

import licensing.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseDebugActivityTest {

    @Test
    public void mockLicenceSwitchIsKeptButTheLicencePathDoesNotTakeIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        LicenseDebugActivity activity = Robolectric.buildActivity(LicenseDebugActivity.class).setup().get();
        Switch mockLicenses = activity.findViewById(R.id.mock_licenses_enabled);
        Switch mockSubscription = activity.findViewById(R.id.mock_subscription_status);
        assertFalse(mockSubscription.isEnabled());

        mockLicenses.performClick();
        assertTrue(LicenseChecker.isMockLicensesEnabled(activity));
        assertTrue(mockSubscription.isEnabled());
        assertFalse(LicenseChecker.usesLicense(activity));
    }
}
