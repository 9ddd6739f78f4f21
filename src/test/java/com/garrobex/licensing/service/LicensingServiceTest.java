package com.garrobex.licensing.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.profile.LicenseState;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {
    private static final Uri URI = Uri.parse("content://com.garrobex.licensing.service");
    private static final String PACKAGE = "com.garrobex.tasks";
    private ContentResolver resolver;

    @Before
    public void install() throws Exception {
        // The manager is one for the process; each test starts from a fresh one on its own application.
        java.lang.reflect.Field instance = LicenseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private ConciergeContract.ConciergeLicenseQueryResult queryLicense() {
        Bundle result = resolver.call(URI, "1", PACKAGE, null);
        return ConciergeContract.ConciergeLicenseQueryResult.fromBundle(result.getBundle("com.garrobex.extra.EXTRA_RESULT"));
    }

    @Test
    public void subscriptionIsNotPaidWithoutAPurchase() {
        Bundle result = resolver.call(URI, "102", null, null);
        assertEquals(LicenseState.NOT_PAID.toString(), result.getString("com.garrobex.extra.EXTRA_RESULT"));
    }

    @Test
    public void noBulkSubscriptionOutsideAWorkProfileEvenAfterClearingCaches() {
        resolver.call(URI, "103", null, null);
        Bundle result = resolver.call(URI, "104", null, null);
        assertEquals(false, result.getBoolean("com.garrobex.extra.EXTRA_RESULT", true));
    }

    @Test
    public void anInstalledAppStartsA30DayTrial() {
        ConciergeContract.ConciergeLicenseQueryResult result = queryLicense();
        assertEquals(PACKAGE, result.licenseKey);
        assertEquals(LicenseState.TRIAL, result.licenseStatus);
        assertEquals(30, result.expiryDays);
    }

    @Test
    public void aTrialStarted31DaysAgoHasEnded() {
        long start = System.currentTimeMillis() - 31L * 86400000L;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("acc_" + PACKAGE.hashCode(), 3 * start).commit();
        ConciergeContract.ConciergeLicenseQueryResult result = queryLicense();
        assertEquals(LicenseState.NOT_PAID, result.licenseStatus);
        assertEquals(-1, result.expiryDays);
    }
}
