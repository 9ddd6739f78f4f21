package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.lib.emailprovider.R;
import com.garrobex.widget.tags.contact.email.EmailTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The screen shows the account's automatically added addresses and hands the edited choice back on Save. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsAutomaticAddAddressesActivityTest {

    private static AccountSettingsAutomaticAddAddressesActivity open(int fieldType, String list) {
        Account account = new Account();
        account.automaticAddFieldType = fieldType;
        account.automaticAddList = list;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingsAutomaticAddAddressesActivity.class)
                .putExtra("setup_data", new SetupData(0, account));
        AccountSettingsAutomaticAddAddressesActivity activity =
                Robolectric.buildActivity(AccountSettingsAutomaticAddAddressesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void storedBccAddressesAreShownAndSavedWithANewOne() {
        AccountSettingsAutomaticAddAddressesActivity activity = open(2, "a@example.org, b@example.org");
        EmailTags tags = activity.findViewById(R.id.auto_add_addresses_email_tags);
        TextView label = activity.findViewById(R.id.account_automatic_add_addresses_tag_label);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals(activity.getString(R.string.emailprovider_account_settings_automatic_add_addresses_label_bcc),
                label.getText().toString());

        tags.addEmailAddresses(new String[] {" c@example.org"});
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("a@example.org, b@example.org, c@example.org",
                result.getStringExtra("automatic_add_addresses_list"));
        assertEquals(2, result.getIntExtra("automatic_add_addresses_field_type", -1));
    }

    @Test
    public void ccWithoutAddressesIsSavedAsNone() {
        AccountSettingsAutomaticAddAddressesActivity activity = open(0, null);
        assertEquals(View.GONE, activity.findViewById(R.id.auto_add_addresses_email_tags).getVisibility());
        ((Spinner) activity.findViewById(R.id.account_automatic_add_addresses_field_type)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auto_add_addresses_email_tags).getVisibility());

        activity.save();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("", result.getStringExtra("automatic_add_addresses_list"));
        assertEquals(0, result.getIntExtra("automatic_add_addresses_field_type", -1));
    }
}
