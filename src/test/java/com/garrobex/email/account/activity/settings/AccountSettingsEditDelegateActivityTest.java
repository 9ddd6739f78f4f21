package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import app.galsarel.provider.DelegateContract;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import resources.ViewIds;

/** A new delegate needs a valid address; once given, Save stores the delegate with the chosen rights under its account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsEditDelegateActivityTest {

    @Test
    public void newDelegateIsSavedWithItsRights() {
        Account account = new Account();
        account.id = 7L;
        account.emailAddress = "owner@example.org";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingsEditDelegateActivity.class)
                .putExtra("setup_data", new SetupData(0, account));
        AccountSettingsEditDelegateActivity activity =
                Robolectric.buildActivity(AccountSettingsEditDelegateActivity.class, intent).setup().get();
        AccountSettingsEditDelegateFragment fragment = (AccountSettingsEditDelegateFragment)
                activity.getSupportFragmentManager().findFragmentById(ViewIds.editDelegateFragment);

        shadowOf(activity).clickMenuItem(ViewIds.menuSave);
        assertFalse(activity.isFinishing());

        EditTextPreference email = fragment.findPreference("delegate_user_email");
        assertTrue(email.callChangeListener(" bob@example.org "));
        ListPreference calendar = fragment.findPreference("permission-calendar");
        assertTrue(calendar.callChangeListener("0"));
        CheckBoxPreference invites = fragment.findPreference("receive-invites");
        assertTrue(invites.callChangeListener(true));
        shadowOf(activity).clickMenuItem(ViewIds.menuSave);
        ShadowLooper.idleMainLooper();

        try (Cursor c = activity.getContentResolver().query(DelegateContract.delegatesUri,
                new String[] {"address", "calendar_level", "receive_meeting_requests", "inbox_level", "account_key"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bob@example.org", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(1, c.getInt(2));
            assertEquals(4, c.getInt(3));
            // Under the account whose delegates list reads it.
            assertEquals(7L, c.getLong(4));
        }
    }
}
