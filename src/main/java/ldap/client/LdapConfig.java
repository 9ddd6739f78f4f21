package ldap.client;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * This class provides API to retrieve LDAP service configurations by
 * parsing application restrictions.
 */
public final class LdapConfig {
    /**
     * Enum for managed application configuration definition keys.
     */
    private enum ConfigKey {
        /**
         * Bundles must be read with toString(), which adds the namespace prefix to each key.
         */
        ARRAY("ldap-configuration_list"),
        URL("ldap-service_url"),
        TLS("ldap-use_starttls"),
        AUTH("ldap-authentication_type"),
        BINDDN("ldap-user_id"),
        PASSWORD("ldap-password"),
        BASEDN("ldap-search_base"),
        SCOPE("ldap-search_scope"),
        TIMEOUT("ldap-connection_timeout"),
        USE_FOR_GAL_SEARCH("ldap-use_for_gal_search");

        private final String key;

        ConfigKey(final String str){
            key = str;
        }

        @Override
        public String toString(){
            return "com.garrobex.security." + key;
        }
    }

    /**
     * Supported LDAP search scopes.
     */
    public enum SearchScope {
        BASE, ONE, SUB, CHILDREN;
        /**
         * Matching ignores case, and "SUBTREE", not "SUB", maps to SUB. Null or unknown input
         * gives null, which the constructor rejects.
         */
        private static SearchScope fromString(final String sc){
            if (sc == null) {
                return null;
            }
            switch (sc.toUpperCase()) {
                case "BASE":
                    return SearchScope.BASE;
                case "ONE":
                    return SearchScope.ONE;
                case "SUBTREE":
                    return SearchScope.SUB;
                case "CHILDREN":
                    return SearchScope.CHILDREN;
                default:
                    Log.e("LDAPFETCHER:LDAPCONFIG", "Unsupported search scope: " + sc);
            }
            return null;
        }
    }

    /**
     * Supported LDAP authentication methods.
     */
    public enum AuthType {
        NONE, SIMPLE, KERBEROS;
        /**
         * Matching ignores case. Null or unknown input gives null, which the constructor rejects.
         */
        private static AuthType fromString(final String auth){
            if (auth == null) {
                return null;
            }
            switch (auth.toUpperCase()) {
                case "NONE":
                    return AuthType.NONE;
                case "SIMPLE":
                    return AuthType.SIMPLE;
                case "KERBEROS":
                    return AuthType.KERBEROS;
                default:
                    Log.e("LDAPFETCHER:LDAPCONFIG", "Unsupported authentication method: " + auth);
            }
            return null;
        }
    }

    private String url;
    private AuthType authMethod;
    private String bindDn;
    private String password;
    private String baseDn;
    private SearchScope scope;
    private TimeUnit timeUnit;
    private long timeoutValue;
    private boolean useTls;
    private boolean useForGalSearch;

    /**
     * Constructor sets up LdapConfig, validates input parameters and may throw IllegalArgumentException.
     *
     * @param urlValue          Server URL (must be a valid LDAP URL)
     * @param tlsValue          True if StartTLS should be used.
     * @param authMethodValue   Authentication method {NONE, SIMPLE, KERBEROS}
     * @param bindDnValue       Distinguished Name to be used in authentication.
     * @param passwordValue     Password used for authentication.
     * @param baseDnValue       Distinguished Name that provides search base for performing the search operations.
     * @param scopeValue        LDAP search scope {BASE, ONE, SUB, CHILDREN}
     * @param timeoutValue      Timeout value for LDAP operations.
     * @param timeUnitValue     Time unit for LDAP operation timeout value.
     * @param useForGALSearchValue Flag for whether this config will be used for GAL search.
     * @throws IllegalArgumentException Thrown when any required along with some optional parameters is null or when LDAP URL is not well-formed or DNs are not well-formed Distinguished Names.
     */
    public LdapConfig(
            final String urlValue,
            final boolean tlsValue,
            final AuthType authMethodValue,
            final String bindDnValue,
            final String passwordValue,
            final String baseDnValue,
            final SearchScope scopeValue,
            final long timeoutValue,
            final TimeUnit timeUnitValue,
            final boolean useForGALSearchValue)
    {
        // The URL must be non-empty and parse. parseUrl and the getters that depend on it rely on
        // this check having passed.
        if (urlValue == null || urlValue.isEmpty() || !isValidUrl(urlValue)) {
            throw new IllegalArgumentException("Bad url: " + urlValue);
        }
        url = urlValue;

        if(authMethodValue == null) {
            throw new IllegalArgumentException("Bad authMethod value.");
        }
        authMethod = authMethodValue;

        // Null is rejected here. loadConfigs passes "" for a missing base, so only the second
        // check decides that case.
        if(baseDnValue == null || !DN.isValidDN(baseDnValue)) {
            throw new IllegalArgumentException("Bad baseDN: " + baseDnValue);
        }
        baseDn = baseDnValue;

        // A bind DN is required for SIMPLE and optional for KERBEROS. For NONE, bindDn stays null
        // even when one is given.
        if (authMethodValue == AuthType.SIMPLE) {
            if (bindDnValue == null || !DN.isValidDN(bindDnValue)) {
                throw new IllegalArgumentException("Bad bindDn for Simple authentication: " + bindDnValue);
            }
            bindDn = bindDnValue;
        }

        if (authMethodValue == AuthType.KERBEROS && bindDnValue != null){
            bindDn = bindDnValue;
        }

        if(scopeValue == null){
            throw new IllegalArgumentException("Bad scope value.");
        }
        scope = scopeValue;

        if(timeUnitValue == null){
            throw new IllegalArgumentException("Bad time unit: can't be null.");
        }
        timeUnit = timeUnitValue;

        // Password and timeout are not checked, and a zero timeout is kept as it is.
        useTls = tlsValue;
        password = passwordValue;
        this.timeoutValue = timeoutValue;
        useForGalSearch = useForGALSearchValue;
    }

    /**
     * All fields stay null or zero. toString and getSearchScope need authMethod and scope, so only
     * configs from the full constructor support every getter.
     */
    public LdapConfig() {}

    /**
     * Enum of supported connection types in LDAPFetcher.
     */
    enum ConnectionType {
        /**
         * defaultPort() returns its values from its own switch, not from this field.
         */
        LDAP("ldap", 389),
        LDAPS("ldaps", 636),
        //LDAPI not yet supported
        LDAPI("ldapi", 0);
        private final String scheme;
        private final int defaultPort;

        ConnectionType(final String sch, final int port) {
            scheme = sch;
            defaultPort = port;
        }
    }

    /**
     * Enum of connection security.
     */
    enum TlsMode{
        NONE, STARTTLS, LDAPS
    }

    /**
     * Get default LDAP server port value based on LDAP connection type.
     * @param connectionType The connection type ldap, ldaps
     * @return (389, 636) for LDAP, LDAPS, respectively.
     */
    private int defaultPort(ConnectionType connectionType){
        // Anything not LDAPS, including LDAPI, gets 389.
        switch(connectionType){
            case LDAPS:
                return 636;
            default:
                return 389;
        }
    }

    /**
     * Parses LDAP URL and extracts information from it.
     * @return LDAPURL object (if object was successfully built) or null otherwise.
     */
    private LDAPURL parseUrl() {
        // Returns null only if the stored URL no longer parses, which the constructor rules out.
        // Callers use the result without a null check.
        LDAPURL url = null;
        try {
            url = new LDAPURL(this.url);
        } catch (LDAPException e) {
            Log.d("LDAPFETCHER:LDAPCONFIG", String.format("Failed to build LDAPURL from String %s. This should never happen because we already tested this url in " +
                    "LdapConfig constructor.", this.url), e);
        }
        return url;
    }

    /**
     * Read LDAP configuration from application restrictions by using RestrictionsManager.
     * @param context The context of the application to use to retrieve application restrictions for this application.
     * @return A list of LdapConfig objects if restriction bundle is valid or throws an LDAP exception otherwise.
     */
    @SneakyThrows
    public static List<LdapConfig> loadConfigs(Context context) throws LDAPException {
        List<LdapConfig> ldapConfigs = new ArrayList<>();
        String ldapUrl, bindDn, password, baseDn;
        boolean tls, useForGalSearch;
        AuthType authMethod;
        SearchScope searchScope;
        long ldapTimeout;
        // Timeouts from restrictions are always read as seconds, so 30 gives 30,000 ms.
        TimeUnit timeUnit = TimeUnit.SECONDS;

        RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // The SDK's LDAPException is checked, so it is declared for the callers that catch it.
        if (rm == null) {
            throw new LDAPException(ResultCode.LOCAL_ERROR,"Failed to get the handle to Restrictions Service.");
        }

        Bundle restrictions = rm.getApplicationRestrictions();

        if (restrictions == null){
            throw new LDAPException(ResultCode.LOCAL_ERROR,"No application restrictions found.");
        }

        Parcelable[] parcelables = restrictions.getParcelableArray(ConfigKey.ARRAY.toString());
        if (parcelables == null){
            throw new LDAPException(ResultCode.LOCAL_ERROR,"The restrictions bundle has no mapping for LDAP configuration.");
        }
        // One invalid entry aborts the whole load, and configs already parsed are discarded.
        for(Parcelable p : parcelables) {
            // Each array element must be a Bundle, or the cast throws ClassCastException.
            Bundle bundle = (Bundle) p;

            ldapUrl         = bundle.getString(ConfigKey.URL.toString());
            tls             = bundle.getBoolean(ConfigKey.TLS.toString());
            authMethod      = AuthType.fromString(bundle.getString(ConfigKey.AUTH.toString()));
            bindDn          = bundle.getString(ConfigKey.BINDDN.toString());
            password        = bundle.getString(ConfigKey.PASSWORD.toString());
            baseDn          = bundle.getString(ConfigKey.BASEDN.toString());
            // A missing base becomes "", so it reaches the DN check instead of the null check.
            baseDn          = baseDn == null ? "" : baseDn;
            searchScope     = SearchScope.fromString(bundle.getString(ConfigKey.SCOPE.toString()));
            // A missing timeout reads as 0.
            ldapTimeout     = bundle.getInt(ConfigKey.TIMEOUT.toString());
            useForGalSearch = bundle.getBoolean(ConfigKey.USE_FOR_GAL_SEARCH.toString());
            try {
                ldapConfigs.add(new LdapConfig(ldapUrl, tls, authMethod, bindDn, password, baseDn, searchScope, ldapTimeout, timeUnit, useForGalSearch));
            } catch (IllegalArgumentException iae) {
                Log.e("LDAPFETCHER:LDAPCONFIG","Error creating managed LdapConfig: ", iae);
                throw new LDAPException(ResultCode.LOCAL_ERROR, iae.getMessage());
            }

        }
        return ldapConfigs;
    }

    /**
     * Get connection type from the LDAP URL (ldap or ldaps).
     * @return ConnectionType.LDAPS for the "ldaps" scheme, ConnectionType.LDAP for any other scheme.
     */
    private ConnectionType getConnectionType() {
        switch(parseUrl().getScheme()){
            case "ldaps":
                return ConnectionType.LDAPS;
            case "ldap":
            default:
                return ConnectionType.LDAP;
        }
    }

    private boolean isUseTls() {
        return useTls;
    }

    private static boolean isValidUrl(final String url) {
        try {
            new LDAPURL(url);
        } catch(LDAPException e) {
            Log.e("LDAPFETCHER:LDAPCONFIG", url + " is not a valid LDAP URL.", e);
            return false;
        }
        return true;
    }

    AuthType getAuthMethod() {
        return authMethod;
    }

    public String getBaseDn() {
        return baseDn;
    }

    String getBindDn() {
        return bindDn;
    }

    String getPassword() {
        return password;
    }

    int getPort() {
        LDAPURL url = parseUrl();
        // Otherwise falls back to 389, or 636 for ldaps.
        return url.portProvided() ? url.getPort() : defaultPort(getConnectionType());
    }

    com.unboundid.ldap.sdk.SearchScope getSearchScope() {
        // A null scope, possible only with the no-argument constructor, throws here before any
        // case is tried.
        switch(scope) {
            case BASE:
                return com.unboundid.ldap.sdk.SearchScope.BASE;
            case ONE:
                return com.unboundid.ldap.sdk.SearchScope.ONE;
            case SUB:
                return com.unboundid.ldap.sdk.SearchScope.SUB;
            case CHILDREN:
                return com.unboundid.ldap.sdk.SearchScope.SUBORDINATE_SUBTREE;
            default:
                return com.unboundid.ldap.sdk.SearchScope.SUB;
        }
    }

    String getUrlBaseDn() {
        return parseUrl().getHost();
    }

    /**
     * Parses URL and returns connections security mode
     * @return TlsMode
     */
    TlsMode getTlsMode() {
        // ldaps always gives LDAPS whatever useTls says; StartTLS applies only to plain ldap. Each
        // getConnectionType call parses the URL again.
        TlsMode mode = TlsMode.NONE;
        if(getConnectionType() == ConnectionType.LDAP && isUseTls()){
            mode = TlsMode.STARTTLS;
        }
        if(getConnectionType() == ConnectionType.LDAPS){
            if (isUseTls()){
                Log.w("LDAPFETCHER:LDAPCONFIG", "Option useTls is ignored when used with LDAPS connection.");
            }
            mode = TlsMode.LDAPS;
        }
        return mode;
    }

    /** Converts user provided time unit based timeout value to timeout value in milliseconds.
     *  In case TimeUnit.NANOSECONDS or TimeUnit.MICROSECONDS are provided and value is smaller than 1 millisecond, the value will be set to 1 millisecond.
     * @return Long timeout value in milliseconds.
     */
    long getTimeoutMillis() {
        // Example: 500,000 ns would truncate to 0 ms, so it is raised to 1. Zero and negative
        // values are not raised.
        if (timeUnit == TimeUnit.NANOSECONDS && (0 < timeoutValue && timeoutValue < 1_000_000)){
            final long newTimeoutValue = 1;
            Log.w("LDAPFETCHER:LDAPCONFIG", String.format("Too small timeout value has been rounded up to %d millisec.", newTimeoutValue));
            return newTimeoutValue;
        }
        if (timeUnit == TimeUnit.MICROSECONDS && (0 < timeoutValue && timeoutValue < 1_000)){
            final long newTimeoutValue = 1;
            Log.w("LDAPFETCHER:LDAPCONFIG", String.format("Too small timeout value has been rounded up to %d millisec.", newTimeoutValue));
            return newTimeoutValue;
        }
        // toMillis saturates at Long.MAX_VALUE instead of overflowing, for example with very large
        // DAYS values.
        return timeUnit.toMillis(timeoutValue);
    }

    public boolean isUseForGalSearch() {
        return useForGalSearch;
    }

    @Override
    public String toString(){
        // The password is never included.
        return String.format("LdapConfig [URL: %s, authMethod: %s, bindDN: %s, baseDN: %s, scope: %s, useForGALSearch: %s]",
                url, authMethod.toString(), bindDn, baseDn, scope.toString(), useForGalSearch ? "true" : "false");
    }
}
