package com.garrobex.security.krb5.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Base64;
import android.widget.EditText;

import app.kerberos.KerberosAuthenticator;
import app.kerberos.R;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.MainThread;
import com.garrobex.security.krb5.GSSExceptionImpl;

import crypto.spi.CryptoName;
import crypto.spi.CryptoProvider;
import crypto.spi.KeyMaterial;

import gss.ipc.KerberosService;
import gss.ipc.Krb5ServiceClient;
import gsswrapper.Krb5Library;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(Krb5SvcTest.Runner.class)
@Config(shadows = Krb5SvcTest.ShadowKerberosUtil.class, instrumentedPackages = "com.garrobex.security.krb5.svc")
public class Krb5SvcTest {

    /** Leaves the JDK's GSS and Kerberos login classes to the JDK, whose internals they use. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.ietf.jgss.").doNotAcquirePackage("com.sun.security.").build();
        }
    }

    /** Binds the native calls to the Java stand-in of the gsswrapper library. */
    @Implements(KerberosUtil.class)
    public static class ShadowKerberosUtil {
        @Implementation
        protected static void setenv(String name, String value) {
            Krb5Library.setenv(name, value);
        }

        @Implementation
        protected static void kinit(String principal, String password) {
            Krb5Library.kinit(principal, password);
        }

        @Implementation
        protected static KerberosUtil.TicketInfo kfind(String principal, String service) {
            return Krb5Library.kfind(principal, service);
        }

        @Implementation
        protected static void kdestroy(String principal) {
            Krb5Library.kdestroy(principal);
        }

        @Implementation
        protected static void kdestroy() {
            Krb5Library.kdestroy();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private SimpleKdcServer kdc;
    private IBinder binder;

    @Before
    public void startKdcAndService() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(folder.getRoot());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice@EXAMPLE.COM", "secret");

        String krb5Conf = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("krb5.conf")));
        Bundle restrictions = new Bundle();
        restrictions.putString("com.garrobex.security.krb5Conf", Base64.encodeToString(krb5Conf.getBytes(), Base64.NO_WRAP));
        shadowOf((RestrictionsManager) application.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);

        // The authenticator's process is the one the service lets ask for tickets by uid.
        ActivityManager.RunningAppProcessInfo authenticator = new ActivityManager.RunningAppProcessInfo(
                "com.garrobex.infrastructure:app.kerberos", Process.myPid(), null);
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(authenticator));

        ComponentName component = new ComponentName("com.garrobex.infrastructure", Krb5Svc.class.getName());
        binder = Robolectric.setupService(Krb5Svc.class).onBind(new Intent().setComponent(component));
        shadowOf(application).setComponentNameAndServiceForBindService(component, binder);
    }

    @After
    public void stopKdc() throws Exception {
        kdc.stop();
    }

    private Bundle authToken(String password) throws Exception {
        Account account = new Account("alice@EXAMPLE.COM", "com.garrobex.security.krb5.svc");
        AccountManager.get(application).addAccountExplicitly(account, password, null);
        Bundle options = new Bundle();
        options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
        return MainThread.beside(() -> new KerberosAuthenticator(application).getAuthToken(null, account, "KRB5", options));
    }

    private static CryptoName name(CryptoProvider session, String principal) {
        KeyMaterial nameType = session.createKeyMaterial("1.2.840.113554.1.2.1.1");
        KeyMaterial mech = session.createKeyMaterial("1.2.840.113554.1.2.2");
        return session.createSession(principal, nameType, mech);
    }

    @Test
    public void aBoundClientGetsATicketAndThenAGssCredentialForIt() throws Exception {
        Bundle token = authToken("secret");
        assertEquals("alice@EXAMPLE.COM", token.getString(AccountManager.KEY_AUTHTOKEN));

        Krb5ServiceClient client = MainThread.beside(() -> new Krb5ServiceClient(application));
        CryptoProvider session = client.getSession();
        KeyMaterial mech = session.createKeyMaterial("1.2.840.113554.1.2.2");
        assertNotNull(session.createDigest(name(session, "alice@EXAMPLE.COM"), 0, mech, 1));
        client.close();
    }

    @Test
    public void aWrongPasswordGivesNoTicketAndNoCredential() throws Exception {
        Bundle result = authToken("wrong");
        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertFalse(result.getBoolean("krb5Result"));

        Krb5ServiceClient client = MainThread.beside(() -> new Krb5ServiceClient(application));
        CryptoProvider session = client.getSession();
        try {
            session.createDigest(name(session, "alice@EXAMPLE.COM"), 0,
                    session.createKeyMaterial("1.2.840.113554.1.2.2"), 1);
            fail("a credential without a ticket");
        } catch (GSSExceptionImpl e) {
            assertEquals(13, e.getMajorStatus());
        }
    }

    @Test
    public void onlyTheAuthenticatorsProcessMayAskForATicketForAnotherUid() throws Exception {
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                        "com.garrobex.infrastructure", Process.myPid(), null)));
        try {
            KerberosService.KerberosServiceStub.asInterface(binder).getMessage(4242, "alice@EXAMPLE.COM", "secret");
            fail("a ticket for another uid");
        } catch (SecurityException expected) {
        }
    }

    /** Opens a setup or update screen, waits for its service connection and submits the fields. */
    private <A extends KerberosAccountSetupActivity> void submit(Class<A> screen, Intent intent, String username,
                                                                 String password) throws Exception {
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        await(() -> activity.kerberos != null);
        if (username != null) {
            ((EditText) activity.findViewById(R.id.kerberos_username)).setText(username);
        }
        ((EditText) activity.findViewById(R.id.kerberos_password)).setText(password);
        activity.findViewById(R.id.kerberos_submit).performClick();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        MainThread.beside(() -> {
            while (!condition.call()) {
                Thread.sleep(5);
            }
            return null;
        });
    }

    @Test
    public void theSetupScreenAddsTheAccountUnderTheNameTheServiceResolved() throws Exception {
        Intent setup = new KerberosAuthenticator(application)
                .addAccount(null, "com.garrobex.security.krb5.svc", null, null, new Bundle())
                .getParcelable(AccountManager.KEY_INTENT);
        submit(KerberosAccountSetupActivity.class, setup, "alice", "secret");

        AccountManager accounts = AccountManager.get(application);
        await(() -> accounts.getAccountsByType("com.garrobex.security.krb5.svc").length > 0);
        assertEquals("alice@EXAMPLE.COM", accounts.getAccountsByType("com.garrobex.security.krb5.svc")[0].name);
    }

    @Test
    public void theUpdateScreenStoresAPasswordOnlyOnceTheServiceGotATicketWithIt() throws Exception {
        Account account = new Account("alice@EXAMPLE.COM", "com.garrobex.security.krb5.svc");
        AccountManager accounts = AccountManager.get(application);
        accounts.addAccountExplicitly(account, "old", null);
        Intent update = new Intent(application, KerberosAccountUpdateActivity.class)
                .putExtra("account_type", "com.garrobex.security.krb5.svc")
                .putExtra("account_username", "alice@EXAMPLE.COM");
        submit(KerberosAccountUpdateActivity.class, update, null, "secret");

        await(() -> "secret".equals(accounts.getPassword(account)));
    }

    @Test
    public void destroyingTheCachesDropsEveryTicketAndItsPermission() throws Exception {
        assertEquals("alice@EXAMPLE.COM", authToken("secret").getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(KerberosUtil.findRecord(Process.myUid(), "alice@EXAMPLE.COM"));

        Robolectric.buildActivity(KerberosCacheSettingsActivity.class,
                new Intent("com.garrobex.security.krb5.action.DESTROY_CACHES")).setup();
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertNull(KerberosUtil.findRecord(Process.myUid(), "alice@EXAMPLE.COM"));
        assertNull(KerberosUtil.findTicket("alice@EXAMPLE.COM", "krbtgt"));
    }
}
