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

import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;

import crypto.spi.Copyable;
import crypto.spi.CryptoException;
import crypto.spi.CryptoName;
import crypto.spi.CryptoProvider;
import crypto.spi.KeyMaterial;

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
    private void recordFailureForAll(Map<String, List<LdapSearchResult>> results, List<Filter> filters,
                                     Map<Filter, String> filterMap, LDAPException e) {
        LdapSearchResult failure = new LdapSearchResult(null, e);
        for (Filter filter : filters) {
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
    private void bindKerberos(LdapConfig configuration, LDAPConnection connection) throws LDAPException {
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
            throw new LDAPException(ResultCode.LOCAL_ERROR, "Unexpected exception on kinit.", e);
        }

        // Also reached when the account manager's result bundle carries no auth token string.
        if (usernameRealm == null) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "kinit returned null token string.");
        }

        // Manually create the GSS credential from the Krb5ServiceClient session
        final String nameType = "1.2.840.113554.1.2.1.1";
        final String mechType = "1.2.840.113554.1.2.2";

        Log.d(LDAP_FETCHER, "Getting new GSSManager.");
        // krb5Lib is non-null here, because a failure to create it has already thrown above.
        CryptoProvider gssManager = krb5Lib.getSession();

        // The name needs both OIDs and the credential needs the name, so these steps must keep
        // this order.
        KeyMaterial nameOid;
        Log.d(LDAP_FETCHER, "GSSManager: creating nameOid.");
        try {
            nameOid = gssManager.createKeyMaterial(nameType);
        }
        catch (CryptoException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GSSManager: failed to create nameOid.", e);
        }

        KeyMaterial mechOid;
        Log.d(LDAP_FETCHER, "GSSManager: creating mechOid.");
        try {
            mechOid = gssManager.createKeyMaterial(mechType);
        }
        catch (CryptoException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GSSManager: failed to create mechOid.", e);
        }

        CryptoName gssName;
        Log.d(LDAP_FETCHER, "GSSManager: creating GSSName.");
        try {
            gssName = gssManager.createSession(usernameRealm, nameOid, mechOid);
        }
        catch (CryptoException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GSSManager: failed to create GSSName.", e);
        }

        Copyable cred;
        Log.d(LDAP_FETCHER, "GSSManager: creating GSSCredential.");
        try {
            // Default lifetime (0), initiate-only usage (1)
            cred = gssManager.createDigest(gssName, 0, mechOid, 1);
        }
        catch (CryptoException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GSSManager: failed to create GSSCredential.", e);
        }

        Log.d(LDAP_FETCHER, "Creating new GSSAPI bind request properties.");
        // The served SDK takes no GSS manager or credential: with no authentication ID it binds
        // with the Kerberos session that the steps above have set up.
        GSSAPIBindRequestProperties properties = new GSSAPIBindRequestProperties(null, (String) null);

        Log.d(LDAP_FETCHER, "Creating new GSSAPI bind request.");
        connection.bind(new GSSAPIBindRequest(properties));
    }


    private void bindSimple(LdapConfig configuration, LDAPConnection connection) throws LDAPException {
        connection.bind(configuration.getBindDn(), configuration.getPassword());
    }

    /**
     * Auth types other than SIMPLE and KERBEROS send no bind request and leave the connection as
     * it was. A null auth type makes the switch throw NullPointerException.
     */
    private void bind(LdapConfig configuration, LDAPConnection connection) throws LDAPException {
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
    private LdapSearchResult search(LDAPConnection connection, final String domain, SearchScope scope,
                                    Filter searchFilter, List<String> attributes) {
        String[] attrs = attributes.toArray(new String[attributes.size()]);
        LdapSearchResult result = new LdapSearchResult();

        try {
            SearchResult lookUpResults = connection.search(domain, scope, searchFilter, attrs);
            result.setCertificate(lookUpResults);
        } catch (LDAPSearchException e) {
            Log.e(LDAP_FETCHER, "LDAP search on " + connection + " failed: " + e.getMessage());
            result.setException(e);
        }

        return result;
    }

    /**
     * Returns one result per filter, keyed by that filter. All filters are searched under the
     * configuration's base DN and scope on the connection as it was left by bind.
     */
    private Map<Filter, LdapSearchResult> searchAll(LdapConfig configuration, LDAPConnection connection,
                                                 List<Filter> searchFilters,
                                                 List<String> attributes) {

        String domain = configuration.getBaseDn();
        Log.d(LDAP_FETCHER, "LDAP Configuration: baseDN = " + domain);
        SearchScope scope = configuration.getSearchScope();
        Log.d(LDAP_FETCHER, "LDAP Configuration: search scope = " + scope);

        Map<Filter, LdapSearchResult> searchResult = new HashMap<Filter, LdapSearchResult>(searchFilters.size());

        for (Filter searchFilter : searchFilters) {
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
    private String getKerberosToken(Context ctx) throws LDAPException {
        // Retrieve a Kerberos auth token through the account manager.
        AccountManager accountManager = AccountManager.get(ctx);

        if (accountManager == null) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "Unable to access account manager");
        }

        Account[] accountList;

        try {
            // A missing permission is reported as the checked error so callers see one failure
            // type. The SecurityException itself is only logged.
            accountList = accountManager.getAccountsByType("com.garrobex.security.krb5.svc");
        } catch (SecurityException se) {
            Log.e(LDAP_FETCHER, "No permission to look up Kerberos account", se);
            throw new LDAPException(ResultCode.LOCAL_ERROR, "Failed to look up Kerberos account");
        }

        if (accountList == null || accountList.length < 1) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "No Kerberos account exists");
        }

        // Use the first Kerberos account
        Account curAccount = accountList[0];

        // Get an authToken (blocking)
        AccountManagerFuture<Bundle> resFuture =
                accountManager.getAuthToken(curAccount, "com.garrobex.security.krb5.svc", null, false, null,
                        null);

        if (resFuture == null) {
            Log.e(LDAP_FETCHER, "getAuthToken() returned null bundle");
            throw new LDAPException(ResultCode.LOCAL_ERROR, "getAuthToken() returned null bundle");
        }
        try {
            Bundle ret = resFuture.getResult();
            return ret.getString("authtoken");
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Log.e(LDAP_FETCHER, "getAuthToken failed unexpectedly", e);
            throw new LDAPException(ResultCode.LOCAL_ERROR, "getAuthToken() failed unexpectedly");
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
    private Map<Filter, String> buildFilterMap(List<Pair<String, String>> lookup) {
        // Eliminate duplicates
        Set<Pair<String, String>> uniqueEntries = new HashSet<Pair<String, String>>();
        for (Pair<String, String> pair : lookup) {
            uniqueEntries.add(pair);
        }

        // For each unique entry, create a filter for the basic search
        // (for the user certificate attribute, use the 'present' condition to limit the scope of the initial search)
        Map<Filter, String> filterMap = new HashMap<Filter, String>(uniqueEntries.size());
        for (Pair<String, String> record : uniqueEntries) {
            Filter searchFilter = Filter.createANDFilter(Filter.createEqualityFilter("mail", record.first), Filter.createPresenceFilter(
                    LdapCertFetcher.CertAttribute.USERCERT.toString()));
            filterMap.put(searchFilter, record.second);
        }

        return filterMap;
    }

    /**
     * Upgrade the inner connection to TLS by sending a StartTLS extended request.
     *
     * @param conn Inner LDAP connection.
     */
    private void startTls(LDAPConnection conn) throws LDAPException, GeneralSecurityException, IOException {
        // Uses the same platform CA trust as the LDAPS path.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        SSLUtil tm = new SSLUtil(trustManagerFactory.getTrustManagers());

        ExtendedResult res;

        // Any result code other than the one LdapSearchResult reports as success is thrown. The
        // catch then keeps the code but replaces the message.
        try {
            res = conn.processExtendedOperation(new StartTLSExtendedRequest(tm.createSSLContext()));
            if (res.getResultCode() != ResultCode.SUCCESS)
                throw new LDAPException(res);
        } catch (LDAPException ex) {
            throw new LDAPException(ex.getResultCode(), "StartTLS request failed: " + ex);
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
        } catch (LDAPException e) {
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
    public LDAPConnection connect(LdapConfig configuration) throws LDAPException, GeneralSecurityException, IOException {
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
        LDAPConnection conn;
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setResponseTimeoutMillis(responseTimeout);
        if (sslOption == LdapConfig.TlsMode.LDAPS) {
            SSLSocketFactory sslSocketFactory = createSslSocketFactory();
            conn = new LDAPConnection(sslSocketFactory, options);
            conn.connect(host, port);
        } else if (sslOption == LdapConfig.TlsMode.STARTTLS) {
            conn = new LDAPConnection(options);
            conn.connect(host, port);
            try {
                startTls(conn);
            } catch (LDAPException | GeneralSecurityException | IOException e) {
                conn.close();
                throw e;
            }
        } else {
            conn = new LDAPConnection(options);
            conn.connect(host, port);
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
        Map<Filter, String> filterMap = buildFilterMap(lookup);
        // Each key in the result gets one entry per configuration for every filter mapped to it,
        // in configuration order. This holds whether that configuration failed to connect, failed
        // to bind, or was searched.
        List<Filter> searchFilters = new ArrayList<Filter>(filterMap.keySet());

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
            recordFailureForAll(results, searchFilters, filterMap, new LDAPException(ResultCode.LOCAL_ERROR,
                    "No LDAP Configurations found."));
            return results;
        }

        // Iterate through the LDAP configurations to search for the user certificate
        for (LdapConfig configuration : configs) {
            LDAPConnection conn = null;
            try {
                // Connect to the LDAP server using the existing configuration
                conn = connect(configuration);
                Log.d(LDAP_FETCHER, String.format("Connection established to %s:%d.", configuration.getUrlBaseDn(),
                    configuration.getPort()));
            } catch (LDAPException | GeneralSecurityException | IOException e) {
                if (conn != null) {
                    // Make sure to close a connection that was opened
                    conn.close();
                }
                // Connection failures are recorded under their own result code, keeping only the
                // original exception's message.
                Log.e(LDAP_FETCHER, e.getMessage() + ". Skipping this LDAP Configuration.");
                // Record this as a failure for all search values
                recordFailureForAll(results, searchFilters, filterMap, new LDAPException(
                        ResultCode.CONNECT_ERROR, e.getMessage()));
                // Try the next configuration
                continue;
            }

            // Bind to the LDAP server using the specified binding authentication method and credentials
            try {
                bind(configuration, conn);
            } catch (LDAPException e) {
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
            Map<Filter, LdapSearchResult> innerMap = searchAll(configuration, conn, searchFilters, attributes);

            // Close the current connection now that search has finished
            conn.close();

            // Consolidate results from all configurations on a per search value basis
            if (innerMap != null) {
                Iterator<Map.Entry<Filter, LdapSearchResult>> it = innerMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Filter, LdapSearchResult> pair = (Map.Entry<Filter, LdapSearchResult>) it.next();
                    Filter filter = pair.getKey();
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
