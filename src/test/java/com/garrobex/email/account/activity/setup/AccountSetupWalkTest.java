package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceScreen;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.email.account.activity.settings.AccountSettingsActivity;
import com.garrobex.email.account.activity.settings.AccountsPreferenceFragment;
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

import java.util.function.BooleanSupplier;

import com.garrobex.concierge.ConciergeContract;

/** The manual setup walk sets up an IMAP account against GreenMail on 127.0.0.1 and stores it. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupWalkTest {
    private static final String ADDRESS = "walk@127.0.0.1";

    private GreenMail greenMail;
    private Application application;

    @Before
    public void setUp() {
        TestKeyStoreProvider.install();
        greenMail = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
        greenMail.start();
        greenMail.setUser(ADDRESS, ADDRESS, "secret");
        application = RuntimeEnvironment.getApplication();
        EmailContent.init(application);
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Button buttonLabelled(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Types the address, takes manual setup and picks IMAP: the incoming server screen. */
    private AccountSetupIncoming reachIncoming() throws InterruptedException {
        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                AccountSetupBasics.createIntent(application)).setup().get();
        type(basics, R.id.email_setup_email, ADDRESS);
        basics.findViewById(R.id.email_setup_next).performClick();

        AccountSetupType type = next(basics, AccountSetupType.class);
        buttonLabelled(type.findViewById(R.id.email_setup_service_buttons), "IMAP").performClick();
        return next(type, AccountSetupIncoming.class);
    }

    @Test
    public void manualImapSetupEndsWithTheAccountInTheProvider() throws Exception {
        AccountSetupIncoming incoming = reachIncoming();
        assertEquals(ADDRESS, ((EditText) incoming.findViewById(R.id.email_setup_username)).getText().toString());
        type(incoming, R.id.email_setup_password, "secret");
        type(incoming, R.id.email_setup_port, Integer.toString(greenMail.getImap().getPort()));
        incoming.findViewById(R.id.email_setup_next).performClick();

        AccountSetupOutgoing outgoing = next(incoming, AccountSetupOutgoing.class);
        type(outgoing, R.id.email_setup_username, ADDRESS);
        type(outgoing, R.id.email_setup_password, "secret");
        type(outgoing, R.id.email_setup_port, Integer.toString(greenMail.getSmtp().getPort()));
        outgoing.findViewById(R.id.email_setup_next).performClick();

        AccountSetupOptions options = next(outgoing, AccountSetupOptions.class);
        // The options screen shows the account's sync options; a changed one lands in the account.
        android.preference.PreferenceFragment prefs = (android.preference.PreferenceFragment) options.getFragmentManager()
                .findFragmentById(R.id.email_setup_options_fragment).getChildFragmentManager()
                .findFragmentById(R.id.email_setup_options_preference_fragment);
        assertNotNull(prefs.findPreference("sync-email"));
        android.preference.ListPreference interval = (android.preference.ListPreference) prefs.findPreference("sync-interval");
        assertEquals("15", interval.getValue());
        interval.setValue("60");
        options.findViewById(R.id.email_setup_next).performClick();
        AccountSetupNames names = next(options, AccountSetupNames.class);
        type(names, R.id.email_setup_description, "Walk mail");
        type(names, R.id.email_setup_sender_name, "Walker");
        names.findViewById(R.id.email_setup_next).performClick();
        await(names::isFinishing);

        long id = Account.getFirstOrMatchingId(application, -1);
        Account account = Account.restoreAccount(application, id);
        assertNotNull(account);
        assertEquals(ADDRESS, account.getEmailAddress());
        assertEquals("Walk mail", account.getDisplayName());
        assertEquals("Walker", account.getSenderName());
        assertEquals(60, account.syncInterval);
        HostAuth recv = HostAuth.restoreHostAuthWithId(application, account.hostAuthKeyRecv);
        assertEquals("imap", recv.protocol);
        assertEquals(greenMail.getImap().getPort(), recv.port);
        HostAuth send = HostAuth.restoreHostAuthWithId(application, account.hostAuthKeySend);
        assertEquals("smtp", send.protocol);
        assertEquals(greenMail.getSmtp().getPort(), send.port);

        // The accounts screen lists the walk's account: both read the services' account type.
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class,
                AccountSettingsActivity.getShowAllAccountsIntent()).setup().get();
        PreferenceScreen screen = ((AccountsPreferenceFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.email_settings_container)).getPreferenceScreen();
        await(() -> screen.findPreference(Long.toString(id)) != null);
    }

    @Test
    public void refusedPasswordKeepsTheWalkOnTheIncomingScreen() throws Exception {
        AccountSetupIncoming incoming = reachIncoming();
        type(incoming, R.id.email_setup_password, "wrong");
        type(incoming, R.id.email_setup_port, Integer.toString(greenMail.getImap().getPort()));
        incoming.findViewById(R.id.email_setup_next).performClick();

        await(() -> incoming.getFragmentManager().findFragmentByTag("ErrorDialog") != null);
        assertEquals(null, shadowOf(incoming).getNextStartedActivity());
        assertEquals(0, EmailContent.count(application, Account.accountUri));
    }

    @Test
    public void addressThatDiscoveryCannotPlaceGoesThroughTheCredentialsToManualSetup() throws Exception {
        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                AccountSetupBasics.createIntent(application)).setup().get();
        EditText email = basics.findViewById(R.id.email_setup_email);
        email.setText(ADDRESS);
        // Done on the keyboard runs discovery, which knows no provider for the domain.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);

        AccountSetupCredentials credentials = next(basics, AccountSetupCredentials.class);
        ((PasswordField) credentials.findViewById(R.id.email_setup_password_field)).getPasswordEditText()
                .setText("secret");
        credentials.findViewById(R.id.email_setup_next).performClick();

        AccountSetupType type = next(credentials, AccountSetupType.class);
        assertEquals(ADDRESS, type.getSetupData().getAccount().getEmailAddress());
        assertEquals("secret", type.getSetupData().getAccount().hostAuthRecv.getPassword());
    }

    /** Lists GreenMail as the domain's provider in the managed configuration and discovers the address. */
    private AccountSetupCredentials discoverGreenMail() throws InterruptedException {
        return next(discover("127.0.0.1", ADDRESS), AccountSetupCredentials.class);
    }

    /** Lists GreenMail as the domain's provider in the managed configuration; the walk discovers the address. */
    private AccountSetupBasics discover(String domain, String address) {
        Bundle provider = new Bundle();
        provider.putString("incoming_uri", "imap://127.0.0.1:" + greenMail.getImap().getPort());
        provider.putString("incoming_username", "$email");
        provider.putString("outgoing_uri", "smtp://127.0.0.1:" + greenMail.getSmtp().getPort());
        provider.putString("outgoing_username", "$email");
        Bundle restrictions = new Bundle();
        restrictions.putBundle("com.garrobex.email.provider-" + domain, provider);
        shadowOf((RestrictionsManager) application.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                AccountSetupBasics.createIntent(application)).setup().get();
        EditText email = basics.findViewById(R.id.email_setup_email);
        email.setText(address);
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return basics;
    }

    @Test
    public void discoveredGmailAddressOverImapGoesToTheGoogleSignIn() throws Exception {
        AccountSetupBasics basics = discover("gmail.com", "ann@gmail.com");
        // A Gmail address that the configuration does not allow is asked about first; OK goes on.
        await(() -> basics.getFragmentManager().findFragmentByTag("AccountSetupErrorDialogFragment") != null);
        android.app.DialogFragment ask = (android.app.DialogFragment)
                basics.getFragmentManager().findFragmentByTag("AccountSetupErrorDialogFragment");
        ((android.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();

        OAuthAuthenticationActivity signIn = next(basics, OAuthAuthenticationActivity.class);
        assertEquals("google", signIn.getIntent().getStringExtra("provider"));
    }

    private static EditText password(AccountSetupCredentials credentials) {
        return ((PasswordField) credentials.findViewById(R.id.email_setup_password_field)).getPasswordEditText();
    }

    @Test
    public void providerOfTheManagedConfigurationIsDiscoveredAndCheckedAgainstTheServers() throws Exception {
        AccountSetupCredentials credentials = discoverGreenMail();
        assertEquals(greenMail.getImap().getPort(), credentials.getSetupData().getAccount().hostAuthRecv.port);
        password(credentials).setText("secret");
        credentials.findViewById(R.id.email_setup_next).performClick();

        AccountSetupOptions options = next(credentials, AccountSetupOptions.class);
        options.findViewById(R.id.email_setup_next).performClick();
        next(options, AccountSetupNames.class);
        Account account = Account.restoreAccount(application, Account.getFirstOrMatchingId(application, -1));
        assertEquals(ADDRESS, account.getEmailAddress());
        assertEquals(greenMail.getSmtp().getPort(),
                HostAuth.restoreHostAuthWithId(application, account.hostAuthKeySend).port);
    }

    @Test
    public void refusedPasswordOnTheCredentialsScreenIsClearedForAnotherTry() throws Exception {
        AccountSetupCredentials credentials = discoverGreenMail();
        password(credentials).setText("wrong");
        credentials.findViewById(R.id.email_setup_next).performClick();

        await(() -> credentials.getFragmentManager().findFragmentByTag("ErrorDialog") != null);
        assertEquals("", password(credentials).getText().toString());
        assertEquals(null, shadowOf(credentials).getNextStartedActivity());
    }

    @Test
    public void autoSetupOfAGmailAddressKeepsAPasswordWithReservedCharacters() {
        AutoSetupData data = new AutoSetupData(new Intent()
                .putExtra("ACCOUNT_NAME", "ann@gmail.com").putExtra("PASSWORD", "p@ss#1"));

        assertEquals("imap.gmail.com", data.getRecvHostAuth().address);
        assertEquals("p@ss#1", data.getRecvHostAuth().getPassword());
        assertEquals("smtp.gmail.com", data.getSendHostAuth().address);
    }
}
