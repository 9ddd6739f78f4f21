package com.garrobex.security.secureemail.settings.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.resources.ViewIds;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.security.secureemail.processors.ShadowKeyChain;
import com.garrobex.security.secureemail.processors.ShadowKeyStoreProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import kb.MailStringIds;
import provider.AccountContract;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowKeyStoreProcessor.class, ShadowKeyChain.class},
        instrumentedPackages = "com.garrobex.security.secureemail.processors")
public class SecureEmailSettingsActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private SecureEmailSettingsActivity activity;

    /** Opens the settings of an account whose row has S/MIME off; returns the screen's fragment. */
    private SecureEmailSettingsFragment open() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues settings = new ContentValues();
        settings.put("account_id", 5L);
        settings.put("smime_enabled", 0);
        application.getContentResolver().insert(AccountContract.CONTENT_URI, settings);
        Account account = new Account();
        account.pimAccountId = 5L;

        activity = Robolectric.buildActivity(SecureEmailSettingsActivity.class,
                new Intent(application, SecureEmailSettingsActivity.class).putExtra("account", account)).setup().get();
        return (SecureEmailSettingsFragment) activity.getFragmentManager().findFragmentById(ViewIds.viewButton);
    }

    private String saved(String column) {
        try (Cursor c = application.getContentResolver().query(AccountContract.CONTENT_URI,
                new String[] {column}, "account_id=?", new String[] {"5"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void turningSmimeOnIsSavedToTheAccountSettings() {
        SecureEmailSettingsFragment fragment = open();
        SwitchPreference enable = (SwitchPreference) fragment.findPreference("smime_enable");
        assertFalse(enable.isChecked());

        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        assertTrue(enable.isChecked());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.viewList)));

        assertTrue(activity.isFinishing());
        assertEquals("1", saved("smime_enabled"));
    }

    @Test
    public void answeringYesToSuggestEncodingIsSavedAsYes() {
        SecureEmailSettingsFragment fragment = open();
        ListPreference suggest = (ListPreference) fragment.findPreference("outgoing_encoding");
        String yes = application.getString(MailStringIds.YES_LABEL);
        int index = Arrays.asList(suggest.getEntries()).indexOf(yes);

        suggest.getOnPreferenceChangeListener().onPreferenceChange(suggest, suggest.getEntryValues()[index]);
        assertEquals(yes, suggest.getSummary());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.viewList)));

        assertEquals("1", saved("suggest_default_encoding"));
    }

    @Test
    public void aChosenKeyBecomesTheSigningAndEncryptionCertificate() {
        // The certificate loading tasks run in line, so their results are posted before the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SecureEmailSettingsFragment fragment = open();
        Preference choose = fragment.findPreference("smime_select_certificate");
        choose.getOnPreferenceClickListener().onPreferenceClick(choose);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.viewList)));

        assertEquals("mail key", saved("smime_signing_key"));
        assertEquals("mail key", saved("smime_encryption_key"));
    }
}
