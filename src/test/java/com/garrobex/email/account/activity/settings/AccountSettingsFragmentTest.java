package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.preference.EditTextPreference;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import app.account.setup.AccountSetupUtils;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;

import attributes.AccountAttributes;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.account.activity.setup.AccountSetupWalkTest;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.infrastructure.R;
import com.garrobex.security.secureemail.settings.controller.SecureEmailSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;


/** One account's settings open from the accounts list's intent, show the account and save changes to the provider. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {
    private static final String ADDRESS = "ann@127.0.0.1";

    private Application application;

    @Before
    public void setUp() {
        TestKeyStoreProvider.install();
        application = RuntimeEnvironment.getApplication();
        EmailContent.init(application);
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
    }

    private static HostAuth host(String protocol, int port) {
        HostAuth host = new HostAuth();
        host.setConnection(protocol, "127.0.0.1", port, 0, 0);
        host.setLogin(ADDRESS, "secret");
        return host;
    }

    private Account addAccount() {
        Account account = new Account();
        account.setEmailAddress(ADDRESS);
        account.setDisplayName("Work");
        account.setSenderName("Ann");
        account.hostAuthRecv = host("imap", 143);
        account.hostAuthSend = host("smtp", 25);
        assertTrue(AccountSetupUtils.addAccount(application, account));
        return account;
    }

    private static AccountSettingsFragment open(AccountSettingsActivity activity) throws InterruptedException {
        AccountSettingsFragment fragment = (AccountSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.email_settings_container);
        AccountSetupWalkTest.await(() -> fragment.findPreference("account_description") != null);
        return fragment;
    }

    @Test
    public void showsTheAccountAndSavesChangedSettings() throws Exception {
        Account account = addAccount();
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(account.id)).setup().get();
        AccountSettingsFragment fragment = open(activity);

        EditTextPreference description = fragment.findPreference("account_description");
        EditTextPreference name = fragment.findPreference("account_name");
        ListPreference frequency = fragment.findPreference("account_email_check_frequency");
        assertEquals("Work", description.getSummary().toString());
        assertEquals("Ann", name.getText());

        assertTrue(name.callChangeListener("  Bea  "));
        assertTrue(frequency.callChangeListener("30"));
        assertEquals("Every 30 minutes", frequency.getSummary().toString());

        Account stored = Account.restoreAccount(application, account.id);
        assertEquals("Bea", stored.getSenderName());
        assertEquals(30, stored.getSyncInterval());
    }

    @Test
    public void autoMarkReadTurnedOffForAnAccountWithoutTheAttributeIsStored() throws Exception {
        Account account = addAccount();
        application.getContentResolver().delete(AttributeContract.attributeUri,
                "account_key = ? AND pim_type = ? AND name = ?",
                new String[] {Long.toString(account.pimAccountId), "Email", "AutoMarkRead"});
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(account.id)).setup().get();
        SwitchPreference pref = open(activity).findPreference("auto_mark_read");
        assertTrue(pref.isChecked());

        assertTrue(pref.callChangeListener(false));
        assertEquals(0, AccountAttributes.getInstance(application).getAttributes("Email", account.pimAccountId)
                .get("AutoMarkRead").getValue());
    }

    @Test
    public void readReceiptSendChoiceForAnAccountWithoutTrackingAttributesIsStored() throws Exception {
        Account account = addAccount();
        String[] pimAccount = {Long.toString(account.pimAccountId)};
        ContentValues receiptsCapability = new ContentValues();
        receiptsCapability.put("capabilities", 140737488355328L);
        application.getContentResolver().update(AccountsContract.CONTENT_URI, receiptsCapability, "_id = ?", pimAccount);
        application.getContentResolver().delete(AttributeContract.attributeUri, "account_key = ? AND pim_type = ?",
                new String[] {pimAccount[0], "tracking"});
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(account.id)).setup().get();
        ListPreference pref = open(activity).findPreference("receipts_send");

        assertTrue(pref.callChangeListener(pref.getEntryValues()[0].toString()));
        assertEquals(0, AccountAttributes.getInstance(application).getAttributes("tracking", account.pimAccountId)
                .get("SendReadReceipts").getValue());
    }

    @Test
    public void removeAccountFromTheMenuRemovesItsSystemAccount() throws Exception {
        Account account = addAccount();
        AccountManager manager = AccountManager.get(application);
        shadowOf(manager).addAccount(new android.accounts.Account(ADDRESS, "com.garrobex.email.unified"));
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(account.id)).setup().get();
        AccountSettingsFragment fragment = open(activity);

        Menu menu = new RoboMenu(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals(1, menu.size());
        ((RoboMenuItem) menu.getItem(0)).click();
        shadowOf(Looper.getMainLooper()).idle();
        DeleteAccountDialog dialog = (DeleteAccountDialog)
                fragment.getChildFragmentManager().findFragmentByTag("DeleteAccountDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountSetupWalkTest.await(activity::isFinishing);
        assertEquals(0, manager.getAccountsByType("com.garrobex.email.unified").length);
    }

    @Test
    public void theSecureEmailRowOpensTheSecureEmailSettingsOfTheAccount() throws Exception {
        Account account = addAccount();
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(account.id)).setup().get();

        activity.onSecureEmailSettings(account);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecureEmailSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(account.id, ((Account) started.getParcelableExtra("account")).id);
    }

    @Test
    public void anAccountThatIsGoneClosesTheScreen() throws Exception {
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.newIntent(4711)).setup().get();
        AccountSetupWalkTest.await(activity::isFinishing);
    }
}
