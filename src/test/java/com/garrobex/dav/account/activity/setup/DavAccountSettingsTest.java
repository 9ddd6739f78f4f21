package com.garrobex.dav.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import androidx.preference.Preference;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.account.activity.settings.AccountServerSettings;
import com.garrobex.dav.account.activity.settings.AccountSettingsActivity;
import com.garrobex.dav.account.activity.settings.AccountSettingsFragment;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.dav.provider.contract.Account;
import com.garrobex.dav.service.R;

import app.galsarel.provider.AccountsContract;
import app.ids4.IdRes;

import dav.account.DavAccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DavAccountSettingsTest {

    private static Account savedAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        TestKeyStoreProvider.install();
        Account account = new Account();
        account.setAccountType("com.garrobex.dav.caldav");
        account.setEmailAddress("ann@example.com");
        account.setCredentials("ann", "pw");
        account.setServerUrl("https://dav.example.com", -1, 0);
        account.setDescription("Home calendar");
        DavAccountHelper.saveAccount(RuntimeEnvironment.getApplication(), account);
        return account;
    }

    @Test
    public void theAccountManagerEntryListsTheAccountsOfItsTypeAndAddsOne() throws Exception {
        Account account = savedAccount();
        // The header's icon follows the account's colour in the accounts provider.
        ContentValues colour = new ContentValues();
        colour.put("color", 0xFF00796B);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(AccountsContract.ACCOUNTS_BASE_URI, account.pimAccountId), colour, null, null);

        Intent intent = new Intent("com.garrobex.dav.caldav.ACCOUNT_MANAGER_ENTRY")
                .putExtra("account", new android.accounts.Account("ann@example.com", "com.garrobex.dav.caldav"));
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        for (int i = 0; i < 200 && headers.getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(2, headers.getCount());
        PreferenceActivity.Header first = (PreferenceActivity.Header) headers.getItem(0);
        assertEquals("Home calendar", first.title);
        assertEquals("ann@example.com", first.summary);
        assertEquals(account.getId(), first.id);
        assertEquals(R.drawable.ic_account_box_black_24dp_teal, first.iconRes);

        // The add-account header starts the setup of the screen's account type.
        shadowOf(settings.getListView()).performItemClick(1);
        Intent setup = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountSetupBasics.class.getName(), setup.getComponent().getClassName());
        assertEquals("com.garrobex.dav.caldav", setup.getStringExtra("ACCOUNT_TYPE"));

        // The settings uri of one account opens its fragment alone, typed from the provider row.
        Intent edit = new Intent(Intent.ACTION_EDIT,
                Uri.parse("content://ui.caldav.garrobex.com/settings?ACCOUNT_ID=" + account.getId()));
        AccountSettings single = Robolectric.buildActivity(AccountSettings.class, edit).setup().get();
        assertTrue(single.getFragmentManager().getFragments().get(0) instanceof AccountSetupFragment);
        assertEquals("com.garrobex.dav.caldav", single.getIntent()
                .getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getString("AccountSetupFragment.AccountType"));
    }

    @Test
    public void aRecreatedAccountScreenKeepsOneFragmentThatOpensTheServerSettings() throws Exception {
        savedAccount();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingsActivity.class)
                .putExtra("account", new android.accounts.Account("ann@example.com", "com.garrobex.dav.caldav"));
        ActivityController<AccountSettingsActivity> controller =
                Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup();
        controller.recreate();
        AccountSettingsActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        AccountSettingsFragment fragment = (AccountSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        Preference serverSettings = fragment.findPreference("dav_account_server_settings");
        for (int i = 0; i < 200 && serverSettings.getOnPreferenceClickListener() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        serverSettings.performClick();
        assertEquals(AccountServerSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
