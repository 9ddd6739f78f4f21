package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.account.activity.setup.AccountSetupIncomingTest;
import com.garrobex.email.account.activity.setup.AccountSetupWalkTest;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.infrastructure.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;


/** The server settings of a stored account are checked against GreenMail on Save and stored once they pass. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsServerActivityTest {
    private static final String ADDRESS = "server@127.0.0.1";

    private GreenMail greenMail;
    private Application application;
    private Account account;

    @Before
    public void setUp() {
        TestKeyStoreProvider.install();
        greenMail = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
        greenMail.start();
        greenMail.setUser(ADDRESS, ADDRESS, "secret");
        application = RuntimeEnvironment.getApplication();
        EmailContent.init(application);
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);

        ContentValues values = new ContentValues();
        values.put("displayName", "Server");
        values.put("emailAddress", ADDRESS);
        values.put("hostAuthKeyRecv", insertHost("imap", greenMail.getImap().getPort(), "old"));
        // The outgoing server is stored on a port nothing listens on.
        values.put("hostAuthKeySend", insertHost("smtp", 1, "secret"));
        account = Account.restoreAccount(application,
                ContentUris.parseId(application.getContentResolver().insert(Account.accountUri, values)));
    }

    @After
    public void tearDown() {
        // Stores are cached statically by their host auth's value (see ImapSyncTest).
        MailStore.removeStore(account.id);
        greenMail.stop();
        ShadowPausedAsyncTask.reset();
    }

    private long insertHost(String protocol, int port, String password) {
        HostAuth host = new HostAuth();
        host.setConnection(protocol, "127.0.0.1", port, 0, 0);
        host.setLogin(ADDRESS, password);
        return ContentUris.parseId(application.getContentResolver().insert(HostAuth.CONTENT_URI, host.toContentValues()));
    }

    private AccountSettingsServerActivity open(int settingsType) {
        Intent intent = new Intent(application, AccountSettingsServerActivity.class)
                .putExtra("com.garrobex.email.setupdata", new SetupData(3, account))
                .putExtra("settings_type", settingsType);
        return Robolectric.buildActivity(AccountSettingsServerActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void refusedLoginKeepsTheIncomingScreenAndAPassingOneIsStored() throws Exception {
        AccountSettingsServerActivity activity = open(1);
        assertEquals(ADDRESS, text(activity, R.id.email_setup_username));
        assertEquals("old", text(activity, R.id.email_setup_password));
        assertEquals(Integer.toString(greenMail.getImap().getPort()), text(activity, R.id.email_setup_port));

        shadowOf(activity).clickMenuItem(R.id.email_menu_save);
        AccountSetupWalkTest.await(() -> activity.getFragmentManager().findFragmentByTag("ErrorDialog") != null);
        assertFalse(activity.isFinishing());
        assertEquals("old", HostAuth.restoreHostAuthWithId(application, account.hostAuthKeyRecv).getPassword());

        ((EditText) activity.findViewById(R.id.email_setup_password)).setText("secret");
        shadowOf(activity).clickMenuItem(R.id.email_menu_save);
        AccountSetupWalkTest.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("secret", HostAuth.restoreHostAuthWithId(application, account.hostAuthKeyRecv).getPassword());
    }

    @Test
    public void outgoingPortThatReachesTheServerIsStored() throws Exception {
        AccountSettingsServerActivity activity = open(2);
        assertEquals("127.0.0.1", text(activity, R.id.email_setup_server));
        assertEquals("1", text(activity, R.id.email_setup_port));

        ((EditText) activity.findViewById(R.id.email_setup_port)).setText(Integer.toString(greenMail.getSmtp().getPort()));
        shadowOf(activity).clickMenuItem(R.id.email_menu_save);
        AccountSetupWalkTest.await(activity::isFinishing);
        assertEquals(greenMail.getSmtp().getPort(), HostAuth.restoreHostAuthWithId(application, account.hostAuthKeySend).port);
    }

    @Test
    public void leavingBeforeTheExemptionServiceConnectsReleasesIt() throws Exception {
        AccountSetupIncomingTest.assertExemptionServiceReleasedWhenLeftEarly(AccountSettingsServerActivity.class,
                new Intent(application, AccountSettingsServerActivity.class)
                        .putExtra("com.garrobex.email.setupdata", new SetupData(3, account)).putExtra("settings_type", 1));
    }

    @Test
    public void anUnchangedServerIsNotReportedAsChangedAfterRecreation() {
        // AccountSettingsFragment hands over the account with its host auths loaded.
        account.getHostAuthRecv(application);
        Intent intent = new Intent(application, AccountSettingsServerActivity.class)
                .putExtra("com.garrobex.email.setupdata", new SetupData(3, account))
                .putExtra("settings_type", 1);
        ActivityController<AccountSettingsServerActivity> controller =
                Robolectric.buildActivity(AccountSettingsServerActivity.class, intent).setup();
        controller.recreate();
        assertEquals(AccountSettingsServerActivity.ExemptionClearPolicy.DO_NOT_CLEAR,
                ReflectionHelpers.callInstanceMethod(controller.get(), "getClearPolicy"));
    }
}
