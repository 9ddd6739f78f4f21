package ews;

import android.content.Context;
import android.util.Pair;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import java.util.HashMap;

import exchange.ews.EwsClient;
import exchange.ews.ExchangeVersion;
import exchange.ews.NonExpiringValue;
import app.common.Logger2;
import lombok.SneakyThrows;
import app.oauth.OAuthHelper;
import app.oauth.OAuthHelperCache;
import app.ssl.CertUtils;
import app.ssl.HostnameVerifyingSocketFactory;
import app.ssl.ProtocolUrls;

/**
 * Helper class to create and cache exchange service clients. Requests should
 * use the provided interfaces and not need to be aware of ssl or host details.
 */
public final class ServiceFactory {
    /** Cache client instances for reuse on a per-account (host-authentication) basis. */
    private static final HashMap<HostAuth, EwsClient> serviceCache = new HashMap<>();

    /** Return the (username, domain) tuple from the given host auth. */
    static Pair<String, String> splitCredentials(HostAuth hostAuth) {
        String mailbox = hostAuth.login;
        String domain = hostAuth.domain;

        // A login of the form DOMAIN\\user overrides the stored domain.
        if (mailbox.contains("\\")) {
            final String[] mbxParts = mailbox.split("\\\\");
            domain = mbxParts[0];
            mailbox = mbxParts[1];
        }
        return new Pair<>(mailbox, domain);
    }

    /** Apply an updated OAuth token to the requested service. */
    public static void updateOAuthToken(Context context, EwsClient service, Account acct) {
        if (acct == null) {
            Logger2.info("EWS", "No account, not updating OAuth token");
            return;
        }
        final HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, acct.hostAuthKeyRecv);
        if (hostAuth == null) {
            Logger2.info("EWS", "No host auth found for account:%d not updating OAuth token", acct.id);
            return;
        }
        applyOAuthToken(context, service, hostAuth);
    }

    /** Update the client with a newly acquired token if the host is configured for OAuth. */
    @SneakyThrows
    public static void applyOAuthToken(Context context, EwsClient service, HostAuth hostAuth) {
        /* Flag 0x10 marks a host auth that uses OAuth. */
        if ((hostAuth.flags & 0x10) != 0) {
            final OAuthHelper helper =
                    OAuthHelperCache.getAzureEwsInstance(hostAuth.login);
            try {
                // The token is acquired silently, with no user interaction. A failure is logged
                // and rethrown unchecked through @SneakyThrows.
                helper.acquireTokenSilently(context);
            } catch (OAuthHelper.OAuthException oae) {
                Logger2.error("EWS", oae, "AuthException confirming OAuth");
                throw oae;
            }
            // The client is given the current access token each time this runs.
            final NonExpiringValue creds = new NonExpiringValue(helper.getAccessToken());
            service.setListener(creds);
        }
    }

    /** Return the service url for the specified host. */
    static String buildServiceUrl(HostAuth hostAuth) {
        final String protocol = ProtocolUrls.getScheme(hostAuth.useSsl(),
                hostAuth.trustAllCertificates(), hostAuth.clientCertAlias);
        // The host address is used as stored, with the fixed EWS endpoint path appended.
        return protocol + "://" + hostAuth.address + "/ews/exchange.asmx";
    }

    /** Return a service for the account with the given id, or null if there is none. */
    @SneakyThrows
    public static EwsClient getServiceForAccountId(Context context, long acctId) {
        final Account acct = Account.restoreAccount(context, acctId);
        if (acct == null) {
            Logger2.info("EWS", "No account found for id:%d", acctId);
            return null;
        }
        return getServiceForAccount(context, acct);
    }

    /**
     * Return a service for the account using its protocol version, or null. A failed OAuth token
     * request is thrown.
     */
    public static EwsClient getServiceForAccount(Context context, Account acct) throws OAuthHelper.OAuthException {
        if (acct == null) {
            Logger2.info("EWS", "No account, unable to create service");
            return null;
        }
        final HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, acct.hostAuthKeyRecv);
        if (hostAuth == null) {
            Logger2.info("EWS", "No host auth found for account:%d", acct.id);
            return null;
        }
        // Only this path passes an explicit Exchange version. getServiceForHostAuth passes null
        // and leaves the client's own default.
        final ExchangeVersion protocolVersion = ExchangeVersions.parseVersion(acct.protocolVersion);
        return createService(context, hostAuth, protocolVersion);
    }

    /** Create a new service for use with only the host-specific items. */
    public static EwsClient getServiceForHostAuth(Context context, HostAuth hostAuth) throws OAuthHelper.OAuthException {
        if (hostAuth == null) {
            Logger2.info("EWS", "No host auth, unable to create service");
            return null;
        }
        return createService(context, hostAuth, null);
    }

    /** Return the cached service for the host auth, or create and cache a new one. */
    private static synchronized EwsClient createService(Context context, HostAuth hostAuth,
                                           ExchangeVersion protocolVersion) throws OAuthHelper.OAuthException {
        final String serviceUrl = buildServiceUrl(hostAuth);

        /* Separate the domain and mailbox from the login parameter. */
        Pair<String, String> splitCreds = splitCredentials(hostAuth);
        final HostnameVerifyingSocketFactory factory;
        factory = CertUtils.createSession(context, hostAuth, null, false);
        // The cache is keyed by HostAuth. On a hit the existing client is reused, and a
        // non-null protocolVersion is applied to it.
        EwsClient service = serviceCache.get(hostAuth);
        if (service != null) {
            if (protocolVersion != null) {
                service.setExchangeVersion(protocolVersion);
            }
            /* If available, apply oauth information. */
            applyOAuthToken(context, service, hostAuth);
            return service;
        }
        final String email = splitCreds.first;
        final String domain = splitCreds.second;

        // Build the service for this new account.
        service = new EwsClient(serviceUrl, email, hostAuth.getPassword(), domain, factory);
        if (protocolVersion != null) {
            service.setExchangeVersion(protocolVersion);
        }
        service.setTraceEnabled(false);

        /* Apply oauth information if configured. */
        applyOAuthToken(context, service, hostAuth);
        // The client is cached only after its version and token are set, so later lookups get a
        // configured client.
        serviceCache.put(hostAuth, service);
        return service;
    }
}
