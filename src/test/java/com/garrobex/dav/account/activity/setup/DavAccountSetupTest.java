package com.garrobex.dav.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.Spinner;

import app.ids4.IdRes;

import com.garrobex.caldav.CalDAVSyncService;
import com.garrobex.caldav.TestCalendarProvider;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.dav.account.activity.settings.AccountServerSettings;
import com.garrobex.dav.account.activity.settings.AccountSettingsActivity;
import com.garrobex.dav.account.activity.settings.AccountSettingsFragment;
import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.dav.provider.contract.Account;

import dav.account.DavAccountHelper;
import dav.stub.CalDavStubServer;

import java.util.function.BooleanSupplier;

import sync.util.AccountUtils;
import sync.util.PasswordCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DavAccountSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        TestKeyStoreProvider.install();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent setupIntent(Class<?> screen, SetupData data) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.garrobex.dav.setupdata", data)
                .putExtra("ACCOUNT_TYPE", data.getAccount().getAccountType());
    }

    @Test
    public void theAuthenticatorsSettingsIntentStartsTheSetupOfItsAccountType() throws Exception {
        Intent intent = new Intent(app, AccountSettingsActivity.class).setAction("com.garrobex.dav.CREATE_ACCOUNT")
                .putExtra("AccountSettings.no_account", true).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.garrobex.dav.caldav");
        Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());

        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, next).setup().get();
        EditText address = basics.findViewById(IdRes.addressField);
        address.setText("ann@example.com");
        basics.findViewById(IdRes.okButton).performClick();
        await(() -> shadowOf(basics).peekNextStartedActivity() != null);
        Intent credentials = shadowOf(basics).getNextStartedActivity();
        assertEquals(AccountSetupCredentials.class.getName(), credentials.getComponent().getClassName());
        SetupData data = credentials.getParcelableExtra("com.garrobex.dav.setupdata");
        assertEquals("ann@example.com", data.getAccount().getEmailAddress());
        assertEquals("example.com", data.getAccount().getHost());
    }

    @Test
    public void anotherAppsCreateAccountIntentIsNotFilledInAutomatically() {
        // The app itself holds the internal permission; the app that started the setup does not.
        shadowOf(app).grantPermissions("com.garrobex.pim.permission.INTERNAL");
        Intent intent = new Intent(app, AccountSetupBasics.class).setAction("com.garrobex.dav.CREATE_ACCOUNT")
                .putExtra("ACCOUNT_TYPE", "com.garrobex.dav.caldav")
                .putExtra("EMAIL", "eve@example.com").putExtra("PASSWORD", "pw");
        ActivityController<AccountSetupBasics> controller = Robolectric.buildActivity(AccountSetupBasics.class, intent);
        shadowOf(controller.get()).setCallingPackage("com.example.other");
        AccountSetupBasics basics = controller.setup().get();
        assertEquals("", ((EditText) basics.findViewById(IdRes.addressField)).getText().toString());
    }

    @Test
    public void credentialsAreCheckedWithTheServerBeforeTheServerStep() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            Account account = new Account();
            account.setAccountType("com.garrobex.dav.caldav");
            account.setEmailAddress("ann");
            account.setCredentials("ann", "");
            account.setServerUrl(server.getBaseUrl(), -1, 0);
            AccountSetupCredentials credentials = Robolectric.buildActivity(AccountSetupCredentials.class,
                    setupIntent(AccountSetupCredentials.class, new SetupData(0, account))).setup().get();
            ((PasswordField) credentials.findViewById(IdRes.passwordField)).getPasswordEditText().setText("secret");
            credentials.findViewById(IdRes.okButton).performClick();
            await(() -> credentials.isFinishing());
            Intent next = shadowOf(credentials).getNextStartedActivity();
            assertEquals(AccountSetupServer.class.getName(), next.getComponent().getClassName());

            AccountSetupServer serverStep = Robolectric.buildActivity(AccountSetupServer.class, next).setup().get();
            assertEquals("127.0.0.1", ((EditText) serverStep.findViewById(IdRes.SERVER)).getText().toString());
            // The step offers TLS by default; the stand-in speaks plain HTTP on its own port.
            ((Spinner) serverStep.findViewById(IdRes.PROTOCOL)).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) serverStep.findViewById(IdRes.PORT)).setText(String.valueOf(Uri.parse(server.getBaseUrl()).getPort()));
            serverStep.findViewById(IdRes.okButton).performClick();
            await(() -> shadowOf(serverStep).peekNextStartedActivity() != null);
            Intent options = shadowOf(serverStep).getNextStartedActivity();
            assertEquals(AccountSetupOptions.class.getName(), options.getComponent().getClassName());

            AccountSetupOptions optionsStep = Robolectric.buildActivity(AccountSetupOptions.class, options).setup().get();
            optionsStep.findViewById(IdRes.okButton).performClick();
            await(() -> optionsStep.isFinishing());
            Intent namesIntent = shadowOf(optionsStep).getNextStartedActivity();
            assertEquals(AccountSetupNames.class.getName(), namesIntent.getComponent().getClassName());
            AccountSetupNames names = Robolectric.buildActivity(AccountSetupNames.class, namesIntent).setup().get();
            ((EditText) names.findViewById(IdRes.nameField)).setText("Home calendar");
            names.findViewById(IdRes.okButton).performClick();
            await(() -> names.isFinishing());
            // The account is stored: a second setup of it is now refused as a duplicate.
            assertEquals("ann", AccountUtils.findEmailAddress(app, "ann", "com.garrobex.dav.caldav"));
            Account saved = Account.findById(app, names.getSetupData().getAccount().getId());
            assertEquals("Home calendar", saved.getDescription());
            assertEquals("127.0.0.1", saved.getHost());
        }
    }

    @Test
    public void aRefusedPasswordIsReportedAndLeavesTheCredentialsStepOpen() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            Account account = new Account();
            account.setAccountType("com.garrobex.dav.draterix");
            account.setEmailAddress("ann");
            account.setCredentials("ann", "");
            account.setServerUrl(server.getBaseUrl(), -1, 0);
            AccountSetupCredentials credentials = Robolectric.buildActivity(AccountSetupCredentials.class,
                    setupIntent(AccountSetupCredentials.class, new SetupData(0, account))).setup().get();
            ((PasswordField) credentials.findViewById(IdRes.passwordField)).getPasswordEditText().setText("wrong");
            credentials.findViewById(IdRes.okButton).performClick();
            await(() -> credentials.getFragmentManager().findFragmentByTag("ErrorDialog") != null);
            assertTrue(!credentials.isFinishing());
            // The flow offers the manual server step instead.
            assertEquals(AccountSetupServer.class.getName(), shadowOf(credentials).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theSettingsScreenShowsAStoredAccountAndOpensItsServerSettings() throws Exception {
        Account account = new Account();
        account.setAccountType("com.garrobex.dav.draterix");
        account.setEmailAddress("bob@example.com");
        account.setCredentials("bob", "pw");
        account.setServerUrl("https://dav.example.com", -1, 0);
        account.setDescription("Work contacts");
        account.setSyncInterval(15);
        DavAccountHelper.saveAccount(app, account);
        Intent intent = new Intent(app, AccountSettingsActivity.class)
                .putExtra("account", new android.accounts.Account("bob@example.com", "com.garrobex.dav.draterix"));
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        AccountSettingsFragment[] fragment = new AccountSettingsFragment[1];
        await(() -> {
            fragment[0] = (AccountSettingsFragment) settings.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
            return fragment[0] != null && fragment[0].findPreference("dav_account_description").getSummary() != null;
        });
        assertEquals("Work contacts", fragment[0].findPreference("dav_account_description").getSummary().toString());
        fragment[0].findPreference("dav_account_server_settings").performClick();
        Intent server = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountServerSettings.class.getName(), server.getComponent().getClassName());

        AccountServerSettings serverSettings = Robolectric.buildActivity(AccountServerSettings.class, server).setup().get();
        assertEquals("dav.example.com", ((EditText) serverSettings.findViewById(IdRes.SERVER)).getText().toString());
        assertEquals("bob", ((EditText) serverSettings.findViewById(IdRes.EMAIL)).getText().toString());

        // Moved to a server that takes the account: the save action checks it, stores it and closes.
        try (CalDavStubServer stub = new CalDavStubServer("bob", "pw")) {
            android.app.Fragment serverFragment = serverSettings.getFragmentManager().findFragmentByTag("server-fragment");
            RoboMenu menu = new RoboMenu(serverSettings);
            serverFragment.onCreateOptionsMenu(menu, serverSettings.getMenuInflater());
            ((EditText) serverSettings.findViewById(IdRes.SERVER)).setText("127.0.0.1");
            ((Spinner) serverSettings.findViewById(IdRes.PROTOCOL)).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) serverSettings.findViewById(IdRes.PORT)).setText(String.valueOf(Uri.parse(stub.getBaseUrl()).getPort()));
            // The stored password is not shown; it is typed again.
            ((PasswordField) serverSettings.findViewById(IdRes.PASSWORD)).getPasswordEditText().setText("pw");
            // Robolectric hands out its live list of periodic syncs (a device, a copy), which the
            // provider edits while walking it when the sync interval is stored: start without any.
            android.accounts.Account bob = new android.accounts.Account("bob@example.com", "com.garrobex.dav.draterix");
            for (android.content.PeriodicSync sync : new java.util.ArrayList<>(
                    android.content.ContentResolver.getPeriodicSyncs(bob, android.provider.ContactsContract.AUTHORITY))) {
                android.content.ContentResolver.removePeriodicSync(bob, sync.authority, sync.extras);
            }
            ((RoboMenuItem) menu.getItem(0)).click();
            await(() -> serverSettings.isFinishing());
            Account saved = Account.findById(app, account.getId());
            assertEquals("127.0.0.1", saved.getHost());
            assertEquals(Uri.parse(stub.getBaseUrl()).getPort(), saved.getPort());
        }
    }

    @Test
    public void aServerEditOnTheSettingsScreenIsWhereTheNextSyncGoes() throws Exception {
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            // Set up on a server that has since gone (its port closed), with the old password.
            int oldPort;
            try (CalDavStubServer old = new CalDavStubServer("ann", "old")) {
                oldPort = Uri.parse(old.getBaseUrl()).getPort();
            }
            Account account = new Account();
            account.setAccountType("com.garrobex.dav.caldav");
            account.setEmailAddress("ann@example.com");
            account.setCredentials("ann", "old");
            account.setServerUrl("127.0.0.1", oldPort, 0);
            DavAccountHelper.saveAccount(app, account);
            android.accounts.Account ann = account.toAndroidAccount(account.getAccountType());
            Bundle userData = new Bundle();
            userData.putString("encrypted_password", "true");
            userData.putString("caldav_host", "127.0.0.1");
            userData.putString("caldav_port", Integer.toString(oldPort));
            userData.putString("caldav_auth", "0");
            AccountManager.get(app).addAccountExplicitly(ann, PasswordCrypto.encrypt(app, "old"), userData);
            ContentResolver.setSyncAutomatically(ann, CalendarContract.AUTHORITY, true);

            AccountServerSettings serverSettings = Robolectric.buildActivity(AccountServerSettings.class,
                    setupIntent(AccountServerSettings.class, new SetupData(3, account))).setup().get();
            RoboMenu menu = new RoboMenu(serverSettings);
            serverSettings.getFragmentManager().findFragmentByTag("server-fragment")
                    .onCreateOptionsMenu(menu, serverSettings.getMenuInflater());
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) serverSettings.findViewById(IdRes.PORT)).setText(String.valueOf(Uri.parse(server.getBaseUrl()).getPort()));
            ((PasswordField) serverSettings.findViewById(IdRes.PASSWORD)).getPasswordEditText().setText("secret");
            ((RoboMenuItem) menu.getItem(0)).click();
            await(() -> serverSettings.isFinishing());

            ServiceController<CalDAVSyncService> service = Robolectric.buildService(CalDAVSyncService.class).create();
            try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY)) {
                service.get().getSyncAdapter().onPerformSync(ann, new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());
            }
            service.destroy();
            try (Cursor calendars = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars._SYNC_ID}, null, null, null)) {
                assertTrue(calendars.moveToFirst());
                assertEquals(server.getCalendarPath(), calendars.getString(0));
            }
        }
    }
}
