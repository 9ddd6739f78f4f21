/*
 * Looks up the Exchange ActiveSync host for an account and returns it from autoDiscover, or null
 * if none is found. Each stage calls tryAddress, which POSTs an XML request built from the current
 * email address, follows https redirects, parses the reply into one shared AutoDiscoverResult, and
 * then checks the parsed host with an OPTIONS request. runDiscoveryStep runs the stages in order
 * and stops at the first result, at abort or at interruption. If the reply names a different email
 * address, one more pass runs. hostAuth.login, visitedUrls, aborted and syncResult's status are
 * shared by every stage, and each attempt overwrites the status.
 */
package eas.command2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.eas.service.ServerConnection;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import app.common.Logger2;
import app.eas.command.WbxmlUtils;
import app.ssl.ProtocolUrls;
import eas.ServerResponse;
import eas.parser.AutoDiscoverParser;
import eas.parser.AutoDiscoverParser.AutoDiscoverResult;
import event.CommandRequest;
import sync.result.SyncResult2;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

/**
 * Finds the ActiveSync server for the account's email domain. It tries HTTPS endpoints, then a
 * plain-HTTP GET that may redirect, then DNS SRV records. visitedUrls keeps any address from being
 * tried twice for the same email address.
 */
public class AutoDiscoverTask extends ServerConnection {
    /**
     * Set after a 401 that is not retried, or after a 456 or 457. Once set, shouldStop ends every
     * later stage and pass.
     */
    private boolean aborted;
    /**
     * May be null, as the second constructor sets it. When present, its interrupted flag also
     * stops discovery.
     */
    private CommandRequest connection;
    /**
     * When false, tryAddress passes isYahooTry as true, which allows one retry after a 401 using
     * the user name without its domain.
     */
    private boolean fallbackEnabled;
    /**
     * Holds every URL already tried in this pass, including followed POST redirects.
     * runDiscoveryStep clears it when a new email address is adopted.
     */
    private Set<String> visitedUrls;
    private String redirectAddress; // Email address from a redirect, used for the next pass

    private String getEmailAddress() {
        // Once a redirect address is adopted, all later domains and request bodies use it instead
        // of the account's address.
        return this.redirectAddress != null ? this.redirectAddress : this.account.emailAddress;
    }

    private String getDomain() {
        int lastIndex = getEmailAddress().indexOf('@');
        if (lastIndex < 0) {
            return null;
        }
        return getEmailAddress().substring(lastIndex + 1);
    }

    private void tryAutoDiscoverUrl(SyncResult2 syncResult, AutoDiscoverResult out) {
        String urlString = "http://autodiscover." + getDomain() + "/autodiscover/autodiscover.xml";
        HttpGet get = new HttpGet(urlString);
        // Automatic redirects are turned off so that the Location header can be checked below
        // before it is followed.
        HttpClientParams.setRedirecting(get.getParams(), false);
        ServerResponse response = null;
        try {
            // The URL is recorded before the request, so it counts as tried even if the connection
            // fails.
            this.visitedUrls.add(urlString);
            response = execute(get, 30000L, false);
            if (response.isHttpRedirect()) {
                Uri location = response.getLocation();
                if (location == null) {
                    Logger2.info("EAS", "Unable to parse redirect location from server %s", urlString);
                    return;
                }
                // Only https locations are followed. A plain-http location is logged and dropped,
                // and the status is left as it was.
                if (location.getScheme().compareToIgnoreCase("https") != 0) {
                    Logger2.info("EAS", "AutoDiscover redirect address is not SSL: %s", location.toString());
                    return;
                }
                String locationStr = location.toString();
                if (this.hostAuth.trustAllCertificates()) {
                    // Keep the trust-all scheme on the redirected address
                    locationStr = locationStr.replaceFirst("(?i)https:", "httpts:");
                }
                Logger2.info("EAS", "AutoDiscover got redirected to %s", locationStr);
                tryAddress(locationStr, syncResult, out);
            } else if (response.isUnauthorized() || response.isForbidden()) {
                Logger2.info("EAS", "Got HTTP response %d from GET request", Integer.valueOf(response.getStatus()));
                if (response.isUnauthorized()) {
                    syncResult.statusCode = SyncResult2.CODE_UNAUTHORIZED;
                } else {
                    syncResult.statusCode = SyncResult2.CODE_FORBIDDEN;
                }
            }
        } catch (CertificateException e) {
            syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
        } catch (IOException e2) {
            syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            Throwable cause = e2.getCause();
            // Only an exact CertificateException cause is matched; subclasses of it remain a
            // network failure.
            if (cause != null && cause.getClass().equals(CertificateException.class)) {
                syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void tryHttpsEndpoints(SyncResult2 syncResult, AutoDiscoverResult out) {
        // The scheme is chosen from the SSL, trust-all and client-certificate settings, so the
        // same settings carry into every discovered URL.
        String prefix = ProtocolUrls.getScheme(this.hostAuth.useSsl(), this.hostAuth.trustAllCertificates(), this.hostAuth.clientCertAlias);
        String[] urls = new String[]{prefix + "://" + getDomain() + "/autodiscover/autodiscover.xml", prefix + "://autodiscover." + getDomain() + "/autodiscover/autodiscover.xml"};
        int length = urls.length;
        for (int i = 0; i < length; i++) {
            tryAddress(urls[i], syncResult, out);
            if (out.hasResult() || shouldStop()) {
                return;
            }
        }
    }

    private void tryDnsDiscovery(SyncResult2 syncResult, AutoDiscoverResult out) {
        try {
            try {
                String dnsName = "_autodiscover._tcp." + getDomain();
                Logger2.info("EAS", "Searching for auto-discover server in DNS: %s", dnsName);
                // 33 is the SRV record type
                Record[] records = new Lookup(dnsName, 33).run();
                // A null array means the lookup returned no SRV answers, so DNS discovery ends
                // without trying anything.
                if (records == null) {
                    Logger2.info("EAS", "No records returned in Lookup");
                    return;
                }
                for (Record r : records) {
                    SRVRecord next = (SRVRecord) r;
                    // SRV targets are absolute names, so the trailing dot is stripped:
                    // "mail.example.com." becomes "mail.example.com".
                    String serverName = next.getTarget().toString().replaceFirst("\\.$", "");
                    int port = next.getPort();
                    // Only targets on port 443 are tried. The port is not written into the URL, so
                    // the scheme's default port is used.
                    if (port != 443) {
                        Logger2.info("EAS", "DNS record search result (skipping): hostname=%s, port=%d", serverName, Integer.valueOf(port));
                    } else {
                        Logger2.info("EAS", "DNS search result: hostname=%s, port=%d", serverName, Integer.valueOf(port));
                        tryAddress(ProtocolUrls.getScheme(this.hostAuth.useSsl(), this.hostAuth.trustAllCertificates(), this.hostAuth.clientCertAlias) + "://" + serverName + "/autodiscover/autodiscover.xml", syncResult, out);
                        if (out.hasResult() || shouldStop()) {
                            return;
                        }
                    }
                }
            } catch (TextParseException e) {
                Logger2.error("EAS", e, "TextParseException exception trying to do DNS query");
            }
        } catch (Exception e2) {
            Logger2.error("EAS", e2, "General exception trying to do DNS query");
        }
    }

    private boolean shouldStop() {
        return this.aborted || (this.connection != null && this.connection.isInterrupted());
    }

    private String verifyServer(AutoDiscoverResult out) {
        // Returns the host only if it differs from hostAuth.address and answers OPTIONS with a
        // non-empty ms-asprotocolversions header. tryAddress writes the null result back into
        // out.serverHost, so an unchanged or unverified host leaves no address.
        if (out.serverHost == null) {
            return null;
        }
        if (out.serverHost.equals(this.hostAuth.address)) {
            Logger2.info("EAS", "AutoDiscover - discovered server has not changed: %s. Proceeding to the next step", this.hostAuth.address);
            return null;
        }
        String serverUrl = String.format(Locale.US, "%s://%s:%d", new Object[]{ProtocolUrls.getScheme(this.hostAuth.useSsl(), this.hostAuth.trustAllCertificates(), this.hostAuth.clientCertAlias), out.serverHost, Integer.valueOf(this.hostAuth.port)});
        ServerResponse response = null;
        try {
            response = execute(createOptionsRequest(serverUrl), 30000L, false);
            if (response.isSuccess()) {
                Header protocolVersionHeader = response.getHeader("ms-asprotocolversions");
                if (protocolVersionHeader == null || TextUtils.isEmpty(protocolVersionHeader.getValue())) {
                    Logger2.info("EAS", "AutoDiscover - Found new ActiveSync server: %s, but it does not appear to be EAS server - missing expected EAS header. Proceeding to the next step", out.serverHost);
                    return null;
                }
                Logger2.info("EAS", "AutoDiscover - Found new ActiveSync server: %s and confirmed EAS connectivity", out.serverHost);
                return out.serverHost;
            }
            Logger2.info("EAS", "AutoDiscover - Found new ActiveSync server: %s, but it does not appear to be EAS server - got status %d verifying it. Proceeding to the next step", out.serverHost, Integer.valueOf(response.getStatus()));
            return null;
        } catch (IOException e) {
            Logger2.info("EAS", "AutoDiscover - Found new ActiveSync server: %s, but unable to connect to it. Proceeding to the next step", out.serverHost);
            return null;
        } catch (CertificateException e2) {
            Logger2.info("EAS", "CertificateException: %s", WbxmlUtils.getErrorMessage(e2));
            Logger2.info("EAS", "AutoDiscover - Found new ActiveSync server: %s, but unable to connect to it due to certificate exception. Proceeding to the next step", out.serverHost);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns which stage ended the pass: 2 for the HTTPS endpoints, 3 for the plain GET, 4 for
     * DNS, or 0 if none did. The value is used only in autoDiscover's log line.
     */
    private int runDiscoveryStep(SyncResult2 syncResult, AutoDiscoverResult out) {
        // A pending redirect replaces the discovered address and username and clears the previous
        // result and visited addresses before the next pass.
        if (out.redirectUrl != null) {
            this.redirectAddress = out.redirectUrl;
            this.visitedUrls.clear();
            // The login is also switched to the redirect address, so later POSTs authenticate as
            // the new user.
            this.hostAuth.login = out.redirectUrl;
            out.redirectUrl = null;
            out.serverHost = null;
        }
        tryHttpsEndpoints(syncResult, out);
        if (out.hasResult() || shouldStop()) {
            return 2;
        }
        tryAutoDiscoverUrl(syncResult, out);
        if (out.hasResult() || shouldStop()) {
            return 3;
        }
        tryDnsDiscovery(syncResult, out);
        if (out.hasResult() || shouldStop()) {
            return 4;
        }
        return 0;
    }

    private ServerResponse postWithRedirects(HttpPost post, boolean isYahooTry, SyncResult2 syncResult, int redirectCount) {
        // redirectCount starts at 0 and grows by one for each followed redirect, so at most ten
        // POSTs are sent (the first plus nine redirects) before giving up.
        if (redirectCount >= 10) {
            Logger2.warn("EAS", "AutoDiscover - Maximum redirects reached");
            return null;
        }
        ServerResponse response = postRequest(post, syncResult);
        if (response == null) {
            return null;
        }
        // requestId holds the HTTP status here; the switch below branches on it.
        syncResult.requestId = response.getStatus();
        if (syncResult.requestId == 200) {
            return response;
        }
        if (response.isRedirect()) {
            String redirectUrl = response.getRedirectUrl();
            // Only https redirects are accepted, compared without regard to case. The server
            // address and the POST target change before the visited check.
            if (redirectUrl != null && redirectUrl.regionMatches(true, 0, "https://", 0, 8)) {
                Logger2.info("EAS", "Posting autodiscover to redirect: " + redirectUrl);
                updateServerAddress(redirectUrl);
                post.setURI(URI.create(redirectUrl));
                // A redirect to an already visited URL is not followed. It falls through to the
                // log and the switch below with the redirect's own status, which ends in the
                // default branch.
                if (!this.visitedUrls.contains(redirectUrl)) {
                    this.visitedUrls.add(redirectUrl);
                    response.close();
                    return postWithRedirects(post, isYahooTry, syncResult, redirectCount + 1);
                }
            }
            Logger2.info("EAS", "Invalid AutoDiscover redirect address: %s", redirectUrl);
        }
        response.close();
        switch (syncResult.requestId) {
            case 401:
                syncResult.statusCode = SyncResult2.CODE_UNAUTHORIZED;
                // The retry needs isYahooTry and a login containing '@'. Otherwise the 401 aborts
                // the whole discovery.
                if (!isYahooTry || !this.hostAuth.login.contains("@")) {
                    syncResult.statusCode = SyncResult2.CODE_UNAUTHORIZED;
                    Logger2.warn("EAS", "AutoDiscover - exiting after receiving 401 Unauthorized");
                    this.aborted = true;
                    break;
                }
                // Retry once with the user name without its domain
                this.hostAuth.login = this.hostAuth.login.substring(0, this.hostAuth.login.indexOf('@'));
                Logger2.info("EAS", "401 received; trying username: %s", this.hostAuth.login);
                replaceAuthHeader(post);
                return postWithRedirects(post, false, syncResult, redirectCount);
            case 403:
                syncResult.statusCode = SyncResult2.CODE_FORBIDDEN;
                Logger2.warn("EAS", "AutoDiscover - received Forbidden: %d", Integer.valueOf(syncResult.requestId));
                break;
            case 456:
                Logger2.warn("EAS", "AutoDiscover - exiting after receiving 456 - The user's account is blocked");
                this.aborted = true;
                break;
            case 457:
                Logger2.warn("EAS", "AutoDiscover - exiting after receiving 457 - The user's password is expired");
                this.aborted = true;
                break;
            // This branch also covers redirect replies that were rejected above.
            default:
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                Logger2.warn("EAS", "AutoDiscover - received response code: %d", Integer.valueOf(syncResult.requestId));
                break;
        }
        return null;
    }

    private void tryAddress(String urlString, SyncResult2 syncResult, AutoDiscoverResult out) {
        ServerResponse response = null;
        try {
            Logger2.info("EAS", "Try to auto-discover server address using %s", urlString);
            // The visited check keeps the same URL from being POSTed twice within one pass.
            if (this.visitedUrls.contains(urlString)) {
                Logger2.info("EAS", "AutoDiscover - Already tried address %s", urlString);
                return;
            }
            this.visitedUrls.add(urlString);
            response = postWithRedirects(createPostRequest(urlString, AutoDiscoverParser.buildRequest(getEmailAddress()), "text/xml", false, false, false), !this.fallbackEnabled, syncResult, 0);
            if (response == null) {
                Logger2.info("EAS", "AutoDiscover not available for domain %s", urlString);
                return;
            }
            try {
                // The parser fills the shared result, possibly with a server host or a redirect
                // email address. The response is closed even if parsing throws.
                AutoDiscoverParser.parse(response.getInputStream(), out);
            } finally {
                response.close();
            }
            out.serverHost = verifyServer(out);
        } catch (IllegalArgumentException e) {
            Logger2.info("EAS", "ISE with domain: %s", urlString);
        }
    }

    public String autoDiscover(SyncResult2 syncResult) {
        // Both the address's presence and its '@' are checked before any network work.
        if (TextUtils.isEmpty(this.account.emailAddress) || !this.account.emailAddress.contains("@")) {
            Logger2.info("EAS", "AutoDiscover - no email address to discover");
            return null;
        }
        AutoDiscoverResult out = new AutoDiscoverResult();
        int status = runDiscoveryStep(syncResult, out);
        // A second pass runs only if the first pass left a redirect address. A redirect found
        // during the second pass is not followed.
        if (out.redirectUrl != null) {
            Logger2.info("EAS", "AutoDiscover - step:%d, address:%s, status:%s, redirect:%b", Integer.valueOf(status), out.serverHost, syncResult.getStatusMessage(), Boolean.valueOf(true));
            runDiscoveryStep(syncResult, out);
        }
        // The logged step is the first pass's code, even when a second pass ran.
        Logger2.info("EAS", "AutoDiscover - step:%d, address:%s, status:%s, redirect:%b", Integer.valueOf(status), out.serverHost, syncResult.getStatusMessage(), Boolean.valueOf(out.redirectUrl != null));
        return out.serverHost;
    }

    ServerResponse postRequest(HttpPost post, SyncResult2 syncResult) {
        try {
            ServerResponse response = execute(post, 30000L, false);
            // Any HTTP reply sets CODE_OK here, whatever its status. postWithRedirects then
            // classifies the status code.
            syncResult.statusCode = SyncResult2.CODE_OK;
            return response;
        } catch (ConnectTimeoutException e) {
            syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            Logger2.info("EAS", "AutoDiscover timed out connecting to server (%s)", e.getLocalizedMessage());
            return null;
        } catch (IOException e2) {
            syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            Throwable cause = e2.getCause();
            if (cause != null) {
                Logger2.info("EAS", "During AutoDiscover POST received an IOException, cause: %s", cause.getClass().getName());
                // Only an exact CertificateException cause becomes CODE_CLIENT_CERT_REQUIRED;
                // every other cause stays a network failure.
                if (!cause.getClass().equals(CertificateException.class)) {
                    return null;
                }
                Logger2.info("EAS", "During AutoDiscover POST received a certificate exception");
                syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
                return null;
            }
            Logger2.error("EAS", e2, "During AutoDiscover POST received an IOException");
            return null;
        } catch (CertificateException e3) {
            syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
            Logger2.info("EAS", "During AutoDiscover POST received a CertificateException");
            return null;
        }
    }

    public AutoDiscoverTask(Context context, Account acc, boolean fallbackEnabled, CommandRequest connection) {
        // Uses the account's receive HostAuth, which discovery changes in place (login, and the
        // server address on POST redirects).
        super(context, acc, acc.hostAuthRecv);
        this.visitedUrls = new HashSet();
        this.aborted = false;
        this.fallbackEnabled = fallbackEnabled;
        this.connection = connection;
    }

    public AutoDiscoverTask(Context context, String username, String password) {
        // Works without a stored account: a fresh Account and HostAuth are filled from the
        // credentials. With address null, verifyServer never treats a found host as unchanged.
        super(context, new Account(), new HostAuth());
        this.visitedUrls = new HashSet();
        this.aborted = false;
        this.fallbackEnabled = false;
        this.connection = null;
        this.account.setEmailAddress(username);
        this.hostAuth.login = username;
        this.hostAuth.setPassword(password);
        this.hostAuth.flags = 5;
        this.hostAuth.port = 443;
        this.hostAuth.address = null;
    }
}
