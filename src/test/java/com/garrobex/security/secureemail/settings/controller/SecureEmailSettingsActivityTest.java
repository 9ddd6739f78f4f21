package com.garrobex.security.secureemail.settings.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.SwitchPreference;

import app.resources.ViewIds;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.provider.contract.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import provider.AccountContract;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.security.secureemail.processors")
public class SecureEmailSettingsActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void turningSmimeOnIsSavedToTheAccountSettings() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues settings = new ContentValues();
        settings.put("account_id", 5L);
        settings.put("smime_enabled", 0);
        application.getContentResolver().insert(AccountContract.CONTENT_URI, settings);
        Account account = new Account();
        account.pimAccountId = 5L;

        SecureEmailSettingsActivity activity = Robolectric.buildActivity(SecureEmailSettingsActivity.class,
                new Intent(application, SecureEmailSettingsActivity.class).putExtra("account", account)).setup().get();
        SecureEmailSettingsFragment fragment =
                (SecureEmailSettingsFragment) activity.getFragmentManager().findFragmentById(ViewIds.viewButton);
        SwitchPreference enable = (SwitchPreference) fragment.findPreference("smime_enable");
        assertFalse(enable.isChecked());

        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        assertTrue(enable.isChecked());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.viewList)));

        assertTrue(activity.isFinishing());
        try (Cursor c = application.getContentResolver().query(AccountContract.CONTENT_URI,
                new String[] {"smime_enabled"}, "account_id=?", new String[] {"5"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }
}
