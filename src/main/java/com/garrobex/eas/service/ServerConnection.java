/*
 * Builds and sends EAS HTTP requests for one account and its HostAuth. createPostRequest and
 * createOptionsRequest set the authorization, user-agent and protocol headers on URLs from
 * getCommandUrl or getTravelerUrl, and execute then sends the request. execute gets the connection
 * factory from ConnectionRegistry and a lazily built HttpClient. It publishes the in-flight
 * request so that stop() on another thread can abort it, or, if nothing is running, make the next
 * execute fail. The cached client is dropped whenever the registry returns a different factory or
 * updateServerAddress runs, so the next request builds a new one.
 */
package com.garrobex.eas.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import app.common.Logger2;
import app.device2.DeviceInfo;
import app.eas.EasHttpLogger;
import app.oauth.OAuthHelper;
import app.oauth.OAuthHelperCache;
import app.ssl.ProtocolUrls;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.utils.Utility;

import eas.EasUtils;
import eas.ServerResponse;

import sync.ConnectionRegistry;

import java.io.IOException;
import java.security.cert.CertificateException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpProcessor;

public class ServerConnection
{
    /**
     * This is the single column read by getPolicyKey; its first-row value becomes the
     * X-MS-PolicyKey header.
     */
    private static final String[] syncKeyProjection = new String[] { "securitySyncKey" };

    // The HTTP request to which the current stop() applies.
    private HttpUriRequest currentRequest = null;
    // Set to indicate that a stop() applies to an upcoming request.
    private boolean stopRequested = false;
    /**
     * Set to 1 by stop() and reset to 0 by execute; read through getInterruptReason.
     */
    private int interruptReason = 0;

    protected final Context context;
    protected final HostAuth hostAuth;
    /**
     * The last factory seen from ConnectionRegistry, compared by identity to detect that
     * httpClient was built on an older factory.
     */
    private ProtocolUrls clientFactory;
    /**
     * Built lazily by getHttpClient; null means the next request creates a new client.
     */
    private HttpClient httpClient;
    protected final Account account;
    private final long accountId;
    private int protocolVersion = 0;
    private final DeviceInfo deviceInfo;
    private final String defaultDeviceId;
    private CookieStore cookieStore = null;

    public ServerConnection(final Context context, final Account account, final HostAuth ha) {
        this.context = context;
        if (ha == null) {
            throw new IllegalArgumentException("hostAuth is null!");
        }
        this.hostAuth = ha;
        this.account = account;
        // account is dereferenced here for its id, protocol version and cookie store, so it must
        // be non-null, unlike ha, which is checked explicitly.
        this.accountId = account.id;
        updateProtocolVersion(account.protocolVersion);

        // Create the CookieStore object
        if (account.cookieStore == null) {
            // The store lives on the Account object, so every connection created for that same
            // Account instance shares its cookies.
            account.cookieStore = new BasicCookieStore();
            Logger2.info("EAS", "CookieStore created for account: %d", account.id);
        }
        cookieStore = account.cookieStore;

        deviceInfo = DeviceInfo.getInstance(context);

        if (account.isManaged()) {
            // Managed accounts get a "w" suffix, which makes their ID differ from an unmanaged
            // account's ID on the same device. getDeviceId uses this value only when hostAuth has
            // no device ID of its own.
            defaultDeviceId = deviceInfo.deviceId + "w";
        } else {
            defaultDeviceId = deviceInfo.deviceId;
        }
        Logger2.debug("EAS", "Connection created for account: %d", account.id);
    }

    private static String getPolicyKey(Context context, long accountId) {
        return Utility.getFirstRowString(
            context,
            ContentUris.withAppendedId(Account.accountUri, accountId),
            syncKeyProjection,
            null,
            null,
            null,
            0);
    }

    /**
     * The registry is queried on every call so a swapped factory is noticed. A new instance clears
     * httpClient, so a client is never reused with the old factory.
     */
    private ProtocolUrls getConnectionFactory() {
        ProtocolUrls factory = ConnectionRegistry.getInstance().getFactory(context, hostAuth);
        if (clientFactory != factory) {
            clientFactory = factory;
            httpClient = null;
        }
        return factory;
    }

    private String getDeviceId() {
        return TextUtils.isEmpty(hostAuth.deviceId) ? defaultDeviceId : hostAuth.deviceId;
    }

    /**
     * Returns the HttpClient for this account, creating it if needed.
     *
     * @param timeout socket timeout
     * @param usesCookies whether the account's cookie store is attached to a new client
     * @return the HttpClient object
     */
    private HttpClient getHttpClient(long timeout, boolean usesCookies)
    {
        // First, look for an existing client
        if (httpClient == null) {
            // Create and initialize a new client
            BasicHttpParams params = new BasicHttpParams();

            // timeout and usesCookies only take effect when a client is built. Later calls reuse
            // the existing client with its original socket timeout and cookie setting until
            // httpClient is cleared. The connect timeout is fixed at 20000 ms, the value execute
            // logs.
            HttpConnectionParams.setConnectionTimeout(params, 20000);
            // The socket timeout is narrowed to int milliseconds.
            HttpConnectionParams.setSoTimeout(params, (int) timeout);
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            httpClient = new DefaultHttpClient(getConnectionFactory(), params)
            {
                @Override
                protected BasicHttpProcessor createHttpProcessor()
                {
                    // One EasHttpLogger instance is registered as both request and response
                    // interceptor, so it sees both directions of each exchange.
                    BasicHttpProcessor httpProcessor = super.createHttpProcessor();
                    EasHttpLogger httpLogger = new EasHttpLogger();
                    httpProcessor.addRequestInterceptor(httpLogger);
                    httpProcessor.addResponseInterceptor(httpLogger);
                    return httpProcessor;
                }
            };
            // The cast holds because the client was just created as a DefaultHttpClient. Without
            // cookies, the client keeps its own default store instead of the account's.
            if (usesCookies) {
                ((AbstractHttpClient) httpClient).setCookieStore(
                    cookieStore);
            }
        }
        return httpClient;
    }

    private String getBaseUrl()
    {
        return new StringBuilder(
            ProtocolUrls.getScheme(
                hostAuth.useSsl(),
                hostAuth.trustAllCertificates(),
                hostAuth.clientCertAlias)).append("://").append(
                hostAuth.address).append(
                "/Microsoft-Server-ActiveSync").toString();
    }

    private String getCommandParams()
    {
        String deviceType = "Android";
        // If supported for this account, the device brand is sent as device type
        boolean support = account.hasCapability(
            context,
            35184372088832L);
        // When the account has this capability, the brand from DeviceInfo replaces the fixed
        // "Android" device type.
        if (support) {
            String manufacturer = deviceInfo.brand;
            deviceType = manufacturer;
        }

        // Encode account specific information: User, and Device*
        StringBuilder sb = new StringBuilder();
        // The result starts with "&" because getCommandUrl appends it right after "?Cmd=<cmd>".
        // For "Sync" the URL ends "?Cmd=Sync&User=<login>&DeviceId=<id>&DeviceType=Android". Only
        // the login is URI-encoded.
        sb.append("&User=");
        sb.append(Uri.encode(hostAuth.login));
        sb.append("&DeviceId=");
        sb.append(getDeviceId());
        sb.append("&DeviceType=");
        sb.append(deviceType);
        return sb.toString();
    }

    private void setAuthHeader(HttpRequestBase method)
    {
        // Authorization: headers
        boolean token = 0 != (hostAuth.flags & 0x10);
        // Bit 0x10 of hostAuth.flags selects bearer-token auth. If the cache has no token, no
        // Authorization header is set at all.
        if (token) {
            String accessToken = OAuthHelperCache.getAzureInstance(account.emailAddress).getAccessToken();
            if (accessToken != null) {
                method.setHeader(
                    "Authorization",
                    "Bearer " + accessToken);
            }
        } else {
            // Otherwise Basic auth is used: login:password, encoded with the platform default
            // charset and Base64 NO_WRAP so the header value has no line breaks.
            String cred = hostAuth.login + ":" + hostAuth.getPassword();
            method.setHeader(
                "Authorization",
                "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP));
        }
    }

    @SneakyThrows
    public ServerResponse execute(HttpUriRequest request, long timeout, boolean aUsesCookies)
        throws IOException, CertificateException
    {
        Logger2.debug(
            "EAS",
            "Request:%s Connection timeout:%d Socket timeout:%d",
            request.getRequestLine(),
            20000L,
            timeout);

        // This is checked and set under the same monitor as stop(). A stop either sets
        // stopRequested before this point or sees currentRequest and aborts it.
        synchronized (this) {
            if (stopRequested) {
                // We got a stop before we actually started executing the current command...
                stopRequested = false;
                throw new IOException("Command was stopped before POST");
            }
            currentRequest = request;
        }

        ServerResponse response;
        try {
            interruptReason = 0;
            // Arguments are evaluated left to right, so getConnectionFactory can clear httpClient
            // before getHttpClient looks it up.
            response = ServerResponse.execute(
                getConnectionFactory(),
                getHttpClient(timeout, aUsesCookies),
                request);
        } catch (Throwable t) {
            // currentRequest is cleared on every failure so a later stop() is not applied to a
            // finished request. The original throwable is rethrown unchanged, which @SneakyThrows
            // permits without declaring Throwable.
            synchronized (this) {
                currentRequest = null;
            }
            throw t;
        }
        // On success, both the request and the interrupt reason are cleared, so getInterruptReason
        // reports 0 after a completed request.
        synchronized (this) {
            currentRequest = null;
            interruptReason = 0;
            return response;
        }
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public String getServerAddress()
    {
        return hostAuth.address;
    }

    /**
     * Synchronized so the value written by stop() on another thread is visible.
     */
    public synchronized int getInterruptReason()
    {
        return interruptReason;
    }

    public HttpOptions createDefaultOptionsRequest()
    {
        final String url = getBaseUrl();
        return createOptionsRequest(url);
    }

    public HttpOptions createOptionsRequest(String pathAndQuery)
    {
        // The value goes to HttpOptions as the whole request URI; createDefaultOptionsRequest
        // passes the full base URL.
        final HttpOptions request = new HttpOptions(pathAndQuery);
        setAuthHeader(request);
        request.setHeader("User-Agent", deviceInfo.userAgent);
        return request;
    }

    public HttpPost createPostRequest(
        String endPoint,
        HttpEntity entity,
        String contentType,
        boolean protocol,
        boolean policyKey,
        boolean newEncodings)
    {
        HttpPost request = new HttpPost(endPoint);
        setAuthHeader(request);
        if (protocol) {
            // protocolVersion holds the numeric code from updateProtocolVersion and is converted
            // back to its string form for the header.
            request.setHeader(
                "MS-ASProtocolVersion",
                EasUtils.codeToProtocolVersion(protocolVersion));
        }
        request.setHeader("User-Agent", deviceInfo.userAgent);
        if (newEncodings) {
            request.setHeader("Accept-Encoding", "bbyk, gzip");
        } else {
            request.setHeader("Accept-Encoding", "gzip");
        }
        if (contentType != null) {
            request.setHeader("Content-Type", contentType);
        }

        if (policyKey) {
            // Only send policy key for commands that require it.
            String policy = accountId == -1 ? null : getPolicyKey(context, accountId);
            request.setHeader("X-MS-PolicyKey", TextUtils.isEmpty(policy) ? "0" : policy);
        }
        request.setEntity(entity);
        return request;
    }

    public String getTravelerUrl(String action){
         return new StringBuilder(
            ProtocolUrls.getScheme(
                hostAuth.useSsl(),
                hostAuth.trustAllCertificates(),
                hostAuth.clientCertAlias)).append("://").append(
                hostAuth.address).append("/traveler?action=").append(action).append("&deviceId=").append(
                getDeviceId()).toString();
    }

    public String getCommandUrl(String cmd)
    {
        String baseUrl = getBaseUrl();

        if (cmd != null) {
            // Without a cmd, the bare base URL is returned and no user or device parameters are
            // added.
            baseUrl = baseUrl + "?Cmd=" + cmd + getCommandParams();
        }
        return baseUrl;
    }

    /**
     * Updates the server address if it differs from the current one. The HTTP client is always
     * dropped so the next request is made with a new one.
     *
     * @param aNewAddress the hostname or IP address of the server we want
     * @return true if the address changed, otherwise false.
     */
    public boolean updateServerAddress(String aNewAddress)
    {
        boolean addressChanged = false;
        // This is cleared before the comparison, so even an unchanged address forces a new client
        // on the next request.
        httpClient = null;
        // A null current address always counts as a change, even to a null new one. Otherwise a
        // null new address is ignored, and only a different string replaces the old one: "a" to
        // "a" gives false, "a" to "b" gives true, and "a" to null gives false.
        if (hostAuth.address == null || (aNewAddress != null && hostAuth.address.compareTo(aNewAddress) != 0)) {
            Logger2.info(
                "EAS",
                "Server address change for account %d, old=%s, new=%s",
                accountId,
                hostAuth.address,
                aNewAddress);
            hostAuth.address = aNewAddress;
            // For a stored HostAuth, the registry entry is invalidated and the new address is
            // written to its row. An unsaved HostAuth changes only in memory.
            if (hostAuth.isSaved()) {
                ConnectionRegistry.getInstance().invalidate(hostAuth);
                ContentValues value = new ContentValues(1);
                value.put("address", aNewAddress);
                hostAuth.update(context, value);
            }
            addressChanged = true;
        }
        return addressChanged;
    }

    public void refreshAuthToken() throws OAuthHelper.OAuthException
    {
        // Only bearer-token accounts (flag 0x10, as in setAuthHeader) refresh; others return
        // without doing anything. The next setAuthHeader call, for example through
        // replaceAuthHeader, reads the token from the same cache.
        if (0 != (hostAuth.flags & 0x10)) {
            OAuthHelperCache.getAzureInstance(account.emailAddress).acquireTokenSilently(context);
        }
    }

    /**
     * @see ProtocolUrls
     * @return false if the connection factory rejects the certificate, otherwise true
     */
    public boolean validateCertificate()
    {
        // Without a client certificate alias, no check is made and the result is true.
        if (hostAuth.clientCertAlias != null) {
            try {
                getConnectionFactory().checkCertificate(context, hostAuth);
            } catch (CertificateException ioe) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the authorization header with a fresh value.
     */
    protected void replaceAuthHeader(HttpPost request)
    {
        // Removing first keeps the request from carrying both the old and the new header. If no
        // bearer token is available, the request ends up with none.
        request.removeHeaders("Authorization");
        setAuthHeader(request);
    }

    /**
     * Updates the protocol version and returns whether it actually changed.
     */
    public boolean updateProtocolVersion(String protocolVersionString)
    {
        // The stored code is replaced even when unchanged; the return value tells the caller
        // whether later protocol headers will differ.
        int newVersion = EasUtils.protocolVersionToCode(protocolVersionString);
        boolean versionChanged = (protocolVersion != newVersion);
        protocolVersion = newVersion;
        return versionChanged;
    }

    public synchronized void stop()
    {
        // Synchronized with execute, so currentRequest is non-null only while a request is in
        // flight.
        final boolean kill = currentRequest != null;

        Logger2.debug(
            "EAS",
            "%s with reason %d",
            kill ? "Interrupt" : "Stop next",
            1);
        // If a POST is in progress, cancel it otherwise indicate that the next POST
        // should not happen.
        this.interruptReason = 1;
        // An in-flight request is aborted; otherwise stopRequested makes the next execute throw
        // before sending. Several stops while idle still refuse only one execute.
        if (kill) {
            currentRequest.abort();
        } else {
            stopRequested = true;
        }
    }
}
