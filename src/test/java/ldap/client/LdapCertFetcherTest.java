package ldap.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.RestrictionsManager;
import android.os.Bundle;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LdapCertFetcherTest {
    private static final byte[] CERT = {0x30, 0x03, 0x02, 0x01, 0x07};
    private InMemoryDirectoryServer server;

    @Before
    public void startDirectory() throws Exception {
        server = startDirectory("alice", "alice@example.com", CERT);
    }

    /** A directory on loopback (bind cn=admin/secret) with one person who has the given certificate. */
    public static InMemoryDirectoryServer startDirectory(String uid, String mail, byte[] certificate) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"),
                new Attribute("dc", "example")));
        directory.add(new Entry("uid=" + uid + ",dc=example,dc=com", new Attribute("objectClass", "inetOrgPerson"),
                new Attribute("uid", uid), new Attribute("mail", mail),
                new Attribute("userCertificate", certificate), new Attribute("userCertificate;binary", certificate)));
        directory.startListening();
        return directory;
    }

    /** The managed-configuration entry of that directory, as the app restrictions carry it. */
    public static Bundle managedEntry(InMemoryDirectoryServer directory) {
        Bundle entry = new Bundle();
        entry.putString("com.garrobex.security.ldap-service_url", "ldap://127.0.0.1:" + directory.getListenPort());
        entry.putString("com.garrobex.security.ldap-authentication_type", "simple");
        entry.putString("com.garrobex.security.ldap-user_id", "cn=admin");
        entry.putString("com.garrobex.security.ldap-password", "secret");
        entry.putString("com.garrobex.security.ldap-search_base", "dc=example,dc=com");
        entry.putString("com.garrobex.security.ldap-search_scope", "subtree");
        entry.putInt("com.garrobex.security.ldap-connection_timeout", 5);
        return entry;
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    private LdapConfig config(int port) {
        return new LdapConfig("ldap://127.0.0.1:" + port, false, LdapConfig.AuthType.SIMPLE, "cn=admin", "secret",
                "dc=example,dc=com", LdapConfig.SearchScope.SUB, 5, TimeUnit.SECONDS, false);
    }

    @Test
    public void fetchesTheUserCertificateOfEachAddress() {
        LdapCertFetcher fetcher = new LdapCertFetcher(RuntimeEnvironment.getApplication(), config(server.getListenPort()));
        Map<String, CertificateResult> results =
                fetcher.fetchUserCertificates(Arrays.asList("alice@example.com", "bob@example.com"));

        assertEquals(1, results.get("alice@example.com").getCertificates().size());
        assertArrayEquals(CERT, results.get("alice@example.com").getCertificates().get(0));
        assertTrue(results.get("bob@example.com").getCertificates().isEmpty());
    }

    @Test
    public void aServerThatCannotBeReachedGivesNoCertificatesAndTheNextOneIsStillAsked() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        LdapCertFetcher fetcher = new LdapCertFetcher(RuntimeEnvironment.getApplication(),
                config(closedPort), config(server.getListenPort()));
        CertificateResult result = fetcher.fetchUserCertificates(Arrays.asList("alice@example.com"))
                .get("alice@example.com");
        assertEquals(1, result.getCertificates().size());
    }

    @Test
    public void theServersComeFromTheManagedConfigurationAndABadEntryDropsThemAll() {
        Bundle entry = managedEntry(server);
        Bundle restrictions = new Bundle();
        restrictions.putParcelableArray("com.garrobex.security.ldap-configuration_list", new Bundle[]{entry});
        RestrictionsManager manager = RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class);
        shadowOf(manager).setApplicationRestrictions(restrictions);

        LdapCertFetcher fetcher = new LdapCertFetcher(RuntimeEnvironment.getApplication());
        fetcher.loadConfigurations(RuntimeEnvironment.getApplication());
        assertEquals(1, fetcher.fetchUserCertificates(Arrays.asList("alice@example.com"))
                .get("alice@example.com").getCertificates().size());

        Bundle broken = new Bundle(entry);
        broken.putString("com.garrobex.security.ldap-search_scope", "sideways");
        restrictions.putParcelableArray("com.garrobex.security.ldap-configuration_list", new Bundle[]{entry, broken});
        shadowOf(manager).setApplicationRestrictions(restrictions);
        LdapCertFetcher refused = new LdapCertFetcher(RuntimeEnvironment.getApplication());
        refused.loadConfigurations(RuntimeEnvironment.getApplication());
        assertTrue(refused.fetchUserCertificates(Arrays.asList("alice@example.com"))
                .get("alice@example.com").getCertificates().isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void simpleAuthenticationNeedsABindDn() {
        new LdapConfig("ldap://127.0.0.1:389", false, LdapConfig.AuthType.SIMPLE, null, "secret",
                "dc=example,dc=com", LdapConfig.SearchScope.SUB, 5, TimeUnit.SECONDS, false);
    }
}
