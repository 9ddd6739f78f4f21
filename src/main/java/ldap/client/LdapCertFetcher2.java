package ldap.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import gss.ipc.Krb5ServiceClient;

import app.sasl.GssapiSaslProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pg.b1_2;
import pg.c0_2;
import pg.e0_2;
import pg.f1_2;
import pg.h0_2;
import pg.l0_2;
import pg.n0_2;
import pg.v0_2;
import pg.v_2;
import pg.w_2;
import pg.x_2;

import crypto.spi.g_2;

/**
 * Looks up certificates by email address across the configurations, tried in list order.
 * Overlapping fetchCertificates calls on one instance would share the lazily created krb5Lib,
 * which each call closes and resets at its end.
 */
public class LdapCertFetcher2 {

    private static final String LDAP_FETCHER = "LDAPFETCHER";

    private final List<LdapConfig> configs;

    private Krb5ServiceClient krb5Lib = null;

    private Context context;

    /**
     * The varargs are copied into a mutable list so addConfiguration and loadConfigurations can
     * append later. Calling with no configurations starts with an empty list.
     */
    public LdapCertFetcher2(Context ctx, final LdapConfig... configuration) {
        this.context = ctx;
        this.configs = new ArrayList<LdapConfig>();
        Collections.addAll(configs, configuration);
    }

    /**
     * Adds the same failure under the key of every filter. A configuration that could not be used
     * still contributes one entry per filter, so each key's list stays aligned with the
     * configuration order.
     */
    private void recordFailureForAll(Map<String, List<LdapSearchResult>> results, List<v_2> filters,
                                     Map<v_2, String> filterMap, h0_2 e) {
        LdapSearchResult failure = new LdapSearchResult(null, e);
        for (v_2 filter : filters) {
            String uid = filterMap.get(filter);
            addResult(results, uid, failure);
        }
    }

    /**
     * Appends rather than replaces, so a key collects its results in the order the configurations
     * were tried. The put is only needed when the list was just created.
     */
    private void addResult(Map<String, List<LdapSearchResult>> results, String uid, LdapSearchResult result) {
        List<LdapSearchResult> matches = results.get(uid);
        if (matches == null) {
            matches = new ArrayList<LdapSearchResult>();
        }
        matches.add(result);
        results.put(uid, matches);
    }

    /**
     * The SASL provider must be registered before the bind is issued. Credentials come from the
     * configuration when either the bind DN or the password is set. Only when both are null is the
     * token of the first account of the Kerberos account type used.
     */
    private void bindKerberos(LdapConfig configuration, c0_2 connection) throws h0_2 {
        // Register the BlackBerrySASL security provider if it is not present yet
        if (Security.getProvider("BlackBerrySASL") == null) {
            Log.d(LDAP_FETCHER, "Adding BlackBerrySASL security provider.");
            Security.addProvider(new GssapiSaslProvider());
        }

        String usernameRealm = null;
        try {
            // Created once and reused for every Kerberos configuration within one
            // fetchCertificates call; that method closes it and clears the field at the end.
            if (krb5Lib == null) {
                // Create the Kerberos library instance on first use
                Log.d(LDAP_FETCHER, "Creating instance of Krb5Lib.");
                krb5Lib = new Krb5ServiceClient(context);
            }

            // kinit with the credentials from the configuration
            if ((configuration.getBindDn() != null) || (configuration.getPassword() != null))
            {
               Log.d(LDAP_FETCHER, "Calling kinit.");
               usernameRealm = krb5Lib.resolveName(configuration.getBindDn(), configuration.getPassword());
            }
            else
            {
                // Otherwise use the auth token of the Kerberos account
                usernameRealm = getKerberosToken(context);
            }
        } catch(Exception e) {
            // Any failure while resolving the name, including one thrown by getKerberosToken, is
            // rethrown under this single message with the original kept as the cause.
            throw new h0_2(v0_2.f1, "Unexpected exception on kinit.", e);
        }

        // Also reached when the account manager's result bundle carries no auth token string.
        if (usernameRealm == null) {
            throw new h0_2(v0_2.f1, "kinit returned null token string.");
        }

        // Manually create the GSS credential from the Krb5ServiceClient session
        final String nameType = "1.2.840.113554.1.2.1.1";
        final String mechType = "1.2.840.113554.1.2.2";

        Log.d(LDAP_FETCHER, "Getting new GSSManager.");
        // krb5Lib is non-null here, because a failure to create it has already thrown above.
        u8.d_2 gssManager = krb5Lib.getSession();

        // The name needs both OIDs and the credential needs the name, so these steps must keep
        // this order.
        g_2 nameOid;
        Log.d(LDAP_FETCHER, "GSSManager: creating nameOid.");
        try {
            nameOid = gssManager.e(nameType);
        }
        catch (u8.c_2 e) {
            throw new h0_2(v0_2.f1, "GSSManager: failed to create nameOid.", e);
        }

        g_2 mechOid;
        Log.d(LDAP_FETCHER, "GSSManager: creating mechOid.");
        try {
            mechOid = gssManager.e(mechType);
        }
        catch (u8.c_2 e) {
            throw new h0_2(v0_2.f1, "GSSManager: failed to create mechOid.", e);
        }

        u8.e_2 gssName;
        Log.d(LDAP_FETCHER, "GSSManager: creating GSSName.");
        try {
            gssName = gssManager.d(usernameRealm, nameOid, mechOid);
        }
        catch (u8.c_2 e) {
            throw new h0_2(v0_2.f1, "GSSManager: failed to create GSSName.", e);
        }

        u8.b_2 cred;
        Log.d(LDAP_FETCHER, "GSSManager: creating GSSCredential.");
        try {
            // Default lifetime (0), initiate-only usage (1)
            cred = gssManager.b(gssName, 0, mechOid, 1);
        }
        catch (u8.c_2 e) {
            throw new h0_2(v0_2.f1, "GSSManager: failed to create GSSCredential.", e);
        }

        Log.d(LDAP_FETCHER, "Creating new GSSAPI bind request properties.");
        x_2 properties = new x_2(null, null);
        properties.D(gssManager);
        properties.C(cred);

        Log.d(LDAP_FETCHER, "Creating new GSSAPI bind request.");
        connection.g(new w_2(properties));
    }


    private void bindSimple(LdapConfig configuration, c0_2 connection) throws h0_2 {
        connection.f(configuration.getBindDn(), configuration.getPassword());
    }

    /**
     * Auth types other than SIMPLE and KERBEROS send no bind request and leave the connection as
     * it was. A null auth type makes the switch throw NullPointerException.
     */
    private void bind(LdapConfig configuration, c0_2 connection) throws h0_2 {
        LdapConfig.AuthType authType = configuration.getAuthMethod();
        Log.d(LDAP_FETCHER, "LDAP Configuration: auth method is " + authType);

        switch (authType) {
            case SIMPLE:
                bindSimple(configuration, connection);
                Log.d(LDAP_FETCHER, "Simple bind request succeeded on " + connection);
                break;
            case KERBEROS:
                bindKerberos(configuration, connection);
                Log.d(LDAP_FETCHER, "Kerberos bind request succeeded on " + connection);
        }
    }

    /**
     * Search failures are not thrown: on success only the certificate is set, and on failure only
     * the exception. One failing filter therefore does not stop the others.
     */
    private LdapSearchResult search(c0_2 connection, final String domain, f1_2 scope,
                                    v_2 searchFilter, List<String> attributes) {
        String[] attrs = attributes.toArray(new String[attributes.size()]);
        LdapSearchResult result = new LdapSearchResult();

        try {
            b1_2 lookUpResults = connection.Y(domain, scope, searchFilter, attrs);
            result.setCertificate(lookUpResults);
        } catch (n0_2 e) {
            Log.e(LDAP_FETCHER, "LDAP search on " + connection + " failed: " + e.a());
            result.setException(e);
        }

        return result;
    }

    /**
     * Returns one result per filter, keyed by that filter. All filters are searched under the
     * configuration's base DN and scope on the connection as it was left by bind.
     */
    private Map<v_2, LdapSearchResult> searchAll(LdapConfig configuration, c0_2 connection,
                                                 List<v_2> searchFilters,
                                                 List<String> attributes) {

        String domain = configuration.getBaseDn();
        Log.d(LDAP_FETCHER, "LDAP Configuration: baseDN = " + domain);
        f1_2 scope = configuration.getSearchScope();
        Log.d(LDAP_FETCHER, "LDAP Configuration: search scope = " + scope);

        Map<v_2, LdapSearchResult> searchResult = new HashMap<v_2, LdapSearchResult>(searchFilters.size());

        for (v_2 searchFilter : searchFilters) {
            Log.d(LDAP_FETCHER, "Searching by filter: " + searchFilter);
            // Perform the search (searches the specified baseDN)
            LdapSearchResult result = search(connection, domain, scope, searchFilter, attributes);
            Log.d(LDAP_FETCHER, String.format("Got result: %s, exception: %s.", result.getCertificate(),
                result.getException()));
            searchResult.put(searchFilter, result);
        }
        return searchResult;
    }

    /**
     * getResult blocks, so this must not run on the main thread, where it throws
     * IllegalStateException. Only the first account of the type is used. Returns null when the
     * bundle holds no auth token, for example when the authenticator asks for user interaction
     * instead. bindKerberos turns that null into an error.
     */
    private String getKerberosToken(Context ctx) throws h0_2 {
        // Retrieve a Kerberos auth token through the account manager.
        AccountManager accountManager = AccountManager.get(ctx);

        if (accountManager == null) {
            throw new h0_2(v0_2.f1, "Unable to access account manager");
        }

        Account[] accountList;

        try {
            // A missing permission is reported as the checked error so callers see one failure
            // type. The SecurityException itself is only logged.
            accountList = accountManager.getAccountsByType("com.garrobex.security.krb5.svc");
        } catch (SecurityException se) {
            Log.e(LDAP_FETCHER, "No permission to look up Kerberos account", se);
            throw new h0_2(v0_2.f1, "Failed to look up Kerberos account");
        }

        if (accountList == null || accountList.length < 1) {
            throw new h0_2(v0_2.f1, "No Kerberos account exists");
        }

        // Use the first Kerberos account
        Account curAccount = accountList[0];

        // Get an authToken (blocking)
        AccountManagerFuture<Bundle> resFuture =
                accountManager.getAuthToken(curAccount, "com.garrobex.security.krb5.svc", null, false, null,
                        null);

        if (resFuture == null) {
            Log.e(LDAP_FETCHER, "getAuthToken() returned null bundle");
            throw new h0_2(v0_2.f1, "getAuthToken() returned null bundle");
        }
        try {
            Bundle ret = resFuture.getResult();
            return ret.getString("authtoken");
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Log.e(LDAP_FETCHER, "getAuthToken failed unexpectedly", e);
            throw new h0_2(v0_2.f1, "getAuthToken() failed unexpectedly");
        }
    }

    /**
     * Trusts the CAs in the platform CA store, which holds user-installed CAs as well as system
     * ones, and fixes the protocol to TLSv1.2. No key managers are given, so no client certificate
     * is offered.
     */
    private SSLSocketFactory createSslSocketFactory() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Duplicate (email, key) pairs are dropped. Each remaining filter maps to its pair's key, so
     * results are grouped later by that key, not by email. An empty lookup yields an empty map.
     */
    private Map<v_2, String> buildFilterMap(List<Pair<String, String>> lookup) {
        // Eliminate duplicates
        Set<Pair<String, String>> uniqueEntries = new HashSet<Pair<String, String>>();
        for (Pair<String, String> pair : lookup) {
            uniqueEntries.add(pair);
        }

        // For each unique entry, create a filter for the basic search
        // (for the user certificate attribute, use the 'present' condition to limit the scope of the initial search)
        Map<v_2, String> filterMap = new HashMap<v_2, String>(uniqueEntries.size());
        for (Pair<String, String> record : uniqueEntries) {
            v_2 searchFilter = v_2.c(v_2.d("mail", record.first), v_2.e(
                    LdapConstants.Attribute.USERCERT.toString()));
            filterMap.put(searchFilter, record.second);
        }

        return filterMap;
    }

    /**
     * Upgrade the inner connection to TLS by sending a StartTLS extended request.
     *
     * @param conn Inner LDAP connection.
     */
    private void startTls(c0_2 conn) throws h0_2, GeneralSecurityException, IOException {
        // Uses the same platform CA trust as the LDAPS path.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        zg.b_2 tm = new zg.b_2(trustManagerFactory.getTrustManagers());

        l0_2 res;

        // Any result code other than the one LdapSearchResult reports as success is thrown. The
        // catch then keeps the code but replaces the message.
        try {
            res = conn.T(new sg.c_2(tm.b()));
            if (res.e() != v0_2.i)
                throw new h0_2(res);
        } catch (h0_2 ex) {
            throw new h0_2(ex.e(), "StartTLS request failed: " + ex);
        }
    }

    // ~ Public methods
    // ---------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Add an LDAP Configuration.
     *
     * @param ldapConfig LDAP Configuration.
     */
    public void addConfiguration(LdapConfig ldapConfig) {
        configs.add(ldapConfig);
    }

    /**
     * Read the managed LDAP configurations.
     */
    public void loadConfigurations(Context context) {
        // Starts empty so a load failure appends nothing. Loaded configurations go after those
        // already present, and loading twice adds them twice; list order is search order.
        List<LdapConfig> list = new ArrayList<LdapConfig>();
        try {
            list = LdapConfig.loadConfigs(context);
        } catch (h0_2 e) {
            Log.e(LDAP_FETCHER, "Failed to get LDAP managed configuration(s)", e);
        }

        // Add fetched configurations to the class member variable list
        configs.addAll(list);
    }

    /**
     * Connect to the configured LDAP server.
     *
     * @param configuration LDAP Configuration.
     * @return Connection to LDAP server.
     */
    public c0_2 connect(LdapConfig configuration) throws h0_2, GeneralSecurityException, IOException {
        String host = configuration.getUrlBaseDn();
        int port = configuration.getPort();
        long responseTimeout = configuration.getTimeoutMillis();
        LdapConfig.TlsMode sslOption = configuration.getTlsMode();

        Log.d(LDAP_FETCHER, String.format("LDAP Configuration: server %s:%d.", host, port));
        Log.d(LDAP_FETCHER, String.format("LDAP Configuration: response timeout = %d ms.", responseTimeout));
        Log.d(LDAP_FETCHER, String.format("LDAP Configuration: SSL option is %s.", sslOption));

        // With LDAPS the socket uses TLS from the start. With STARTTLS the upgrade happens inside
        // this method, so the later bind already runs over TLS. Any other mode, including null,
        // gets a plain connection.
        c0_2 conn;
        e0_2 options = new e0_2();
        options.s(responseTimeout);
        if (sslOption == LdapConfig.TlsMode.LDAPS) {
            SSLSocketFactory sslSocketFactory = createSslSocketFactory();
            conn = new c0_2(sslSocketFactory, options);
            conn.k(host, port);
        } else if (sslOption == LdapConfig.TlsMode.STARTTLS) {
            conn = new c0_2(options);
            conn.k(host, port);
            startTls(conn);
        } else {
            conn = new c0_2(options);
            conn.k(host, port);
        }
        return conn;
    }

    /**
     * Fetch all certificates from all configured LDAP servers for a given set of search values.
     *
     * @param lookup     List of (email address, key) pairs to search for.
     * @param attributes List of attributes to include in the response.
     * @return Certificates for the provided users based according to the provided ordering of configurations.
     */

    Map<String, List<LdapSearchResult>> fetchCertificates(List<Pair<String, String>> lookup, List<String> attributes) {

        // ~ Search parameters
        // ----------------------------------------------------------------------------------------------------

        HashMap<String, List<LdapSearchResult>> results = new HashMap<String, List<LdapSearchResult>>();

        // ~ Create the filtered map
        // ---------------------------------------------------------------------------------------------------------------------
        Map<v_2, String> filterMap = buildFilterMap(lookup);
        // Each key in the result gets one entry per configuration for every filter mapped to it,
        // in configuration order. This holds whether that configuration failed to connect, failed
        // to bind, or was searched.
        List<v_2> searchFilters = new ArrayList<v_2>(filterMap.keySet());

        // If no user search criteria was provided, return an empty map
        if (searchFilters.isEmpty()) {
            // Returns before any connection is opened or the Kerberos client is created.
            return results;
        }

        // ~ Search for the user certificate
        // ----------------------------------------------------------------------------------------------------
        if (configs.isEmpty()) {
            Log.e(LDAP_FETCHER, "No LDAP Configurations have been added to the Certificate Fetcher.");
            // Record this as a failure for all search values without attempting any searches
            recordFailureForAll(results, searchFilters, filterMap, new h0_2(v0_2.f1,
                    "No LDAP Configurations found."));
            return results;
        }

        // Iterate through the LDAP configurations to search for the user certificate
        for (LdapConfig configuration : configs) {
            c0_2 conn = null;
            try {
                // Connect to the LDAP server using the existing configuration
                conn = connect(configuration);
                Log.d(LDAP_FETCHER, String.format("Connection established to %s:%d.", configuration.getUrlBaseDn(),
                    configuration.getPort()));
            } catch (h0_2 | GeneralSecurityException | IOException e) {
                if (conn != null) {
                    // Make sure to close a connection that was opened
                    conn.close();
                }
                // Connection failures are recorded under their own result code, keeping only the
                // original exception's message.
                Log.e(LDAP_FETCHER, e.getMessage() + ". Skipping this LDAP Configuration.");
                // Record this as a failure for all search values
                recordFailureForAll(results, searchFilters, filterMap, new h0_2(
                        v0_2.o1, e.getMessage()));
                // Try the next configuration
                continue;
            }

            // Bind to the LDAP server using the specified binding authentication method and credentials
            try {
                bind(configuration, conn);
            } catch (h0_2 e) {
                // Bind failed, so this server cannot be searched; skip to the next server.
                Log.e(LDAP_FETCHER, "Bind request on " + conn + " failed. Skipping this LDAP Configuration.", e);
                conn.close();
                // Record this as a failure for all search values
                recordFailureForAll(results, searchFilters, filterMap, e);
                // Skip to the next configuration
                continue;
            }

            // Perform searches on this connection
            Log.d(LDAP_FETCHER, "Now searching on " + conn);
            // Individual search failures stay inside their results; only connect and bind failures
            // are recorded for all filters.
            Map<v_2, LdapSearchResult> innerMap = searchAll(configuration, conn, searchFilters, attributes);

            // Close the current connection now that search has finished
            conn.close();

            // Consolidate results from all configurations on a per search value basis
            if (innerMap != null) {
                Iterator<Map.Entry<v_2, LdapSearchResult>> it = innerMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<v_2, LdapSearchResult> pair = (Map.Entry<v_2, LdapSearchResult>) it.next();
                    v_2 filter = pair.getKey();
                    LdapSearchResult result = pair.getValue();
                    // Every filter in innerMap came from filterMap's keys, so this lookup always
                    // finds an entry.
                    String uid = filterMap.get(filter);

                    addResult(results, uid, result);
                }
            }
        }

        // Release the Krb5 library once all certificates have been fetched
        if (krb5Lib != null) {
            // Released once per call, after all configurations. The next call creates a new client
            // on its first Kerberos bind.
            Log.d(LDAP_FETCHER, "Unbinding instance of Krb5Lib.");
            krb5Lib.close();
            krb5Lib = null;
        }

        return results;
    }
}
