/*
 * Syncs a subscribed iCalendar feed into an Android account's calendar, and checks a feed URL
 * before an account is set up. Both onPerformSync and validateAccount call fetch. fetch opens a
 * GET through openConnection and follows up to four redirects. On a 401 it retries once with a
 * Digest or Basic Authorization header built by createAuthorizationHeader. On a 200, the sync path
 * buffers the body, parses it, deletes and rewrites the account's events, then saves the server
 * Date and ETag. All network, parsing, calendar and account access goes through the shared static
 * SyncBridge, and the constructor must run init before onPerformSync uses the fields it sets.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.caldav.CalDavHelper;
import app.common.AccountSettings;
import app.common.Logger2;
import app.common.PendingIntentFlags;
import app.device2.DeviceInfo;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.SyncService;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;

import static java.net.HttpURLConnection.HTTP_MOVED_PERM;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE;
import static java.net.HttpURLConnection.HTTP_NOT_MODIFIED;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_SEE_OTHER;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    /**
     * Joined with ", " into the Accept header, and matched as prefixes against the response
     * Content-Type, so a value such as "text/calendar; charset=utf-8" still matches.
     * hasCalendarBody relies on the HTML type staying at index 2.
     */
    private static final String[] contentTypes = new String[]{
            "text/calendar",	// text/calendar; charset=utf-8; component=vcalendar
            "application/ics",
            "text/html"			// ICS embedded in HTML
    };

    /**
     * One instance shared by all adapters and all static helpers. Every connection, parse,
     * calendar write and account read or write in this class goes through it, and since the field
     * is not final another bridge can be assigned in its place.
     */
    private static SyncBridge bridge = new SyncBridge();
    /**
     * Read in onPerformSync; while it is false, every sync runs checkSyncPermissions first.
     */
    private static boolean permissionsChecked = false;

    /**
     * These three fields are set once by init from the constructor. onPerformSync uses the
     * resolver to delete and write events, the account manager to read and save account details,
     * and the user agent for every request.
     */
    private ContentResolver contentResolver;
    private AccountManager accountManager;
    private String userAgent;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        init(context);
    }

    /**
     * Creates a connection for one request attempt but does not connect it. fetch calls it again
     * for every redirect and for the authenticated retry, so each attempt carries the same Accept,
     * conditional and User-Agent headers. Only the scheme is logged, never the URL.
     */
    private static HttpURLConnection openConnection(String method, String urlString, long lastUpdated, String etag, String userAgent) throws IOException {
        Logger2.info(TAG, "Preparing request - method=%s, scheme=%s", method, urlString.startsWith("https://") ? "https" : "http");
        HttpURLConnection connection = bridge.openConnection(urlString);
        connection.setRequestMethod(method);
        connection.addRequestProperty("Accept", TextUtils.join(", ", contentTypes));
        // Asks the server to close the connection after this response.
        connection.addRequestProperty("Connection", "close");
        // Zero means no previous date, so no If-Modified-Since is sent. validateAccount always
        // passes 0 and null, so the server answers with a full response rather than 304.
        if (lastUpdated != 0) {
            Logger2.info(TAG, "If-Modified-Since - value=%d", lastUpdated);
            connection.setIfModifiedSince(lastUpdated);
        }
        if (etag != null) {
            Logger2.info(TAG, "If-None-Match - value=%s", etag);
            connection.addRequestProperty("If-None-Match", etag);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        // Connect and read each wait at most 60 seconds (60000 ms). A timeout surfaces as an
        // IOException, which fetch turns into a null result.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        return connection;
    }

    /**
     * Throws SecurityException instead of returning, which aborts onPerformSync before any network
     * work. ConciergeManager receives the intent and a PendingIntent to SyncService; the intent
     * carries a SyncRequest for the same account, authority and extras.
     */
    private void checkSyncPermissions(Account account, Bundle extras, String authority) {
        SyncRequest request = new SyncRequest.Builder()
                .setSyncAdapter(account, authority)
                .setExtras(extras)
                .build();
        Intent intent = new Intent(getContext(), SyncService.class);
        intent.putExtra("__SYNC_REQUEST__", request);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntentFlags.get(0));
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(getContext(), pendingIntent, intent).isGranted()) {
            Logger2.info(TAG, "Missing runtime permissions, unable to perform sync");
            throw new SecurityException();
        }
    }

    /**
     * Returns the last connection opened, already connected, whatever its status, or null when any
     * step threw IOException. Callers read the status with getStatusCode and must disconnect the
     * connection. initialUrl is kept apart from url so the https-to-http check can compare the
     * first request with the last redirect target.
     */
    private static HttpURLConnection fetch(String method, String initialUrl, String login, String password, long lastUpdated, String etag, String userAgent) {
        HttpURLConnection connection = null;
        String url = initialUrl;
        try {
            connection = openConnection(method, url, lastUpdated, etag, userAgent);
            connect(connection);
            // The count starts at 1 for the first request and rises by one per redirect followed.
            // After the fourth redirect it is 5 and the loop ends, even if that response is
            // another redirect.
            int redirectionCount = 1;
            while (isRedirect(connection.getResponseCode()) && redirectionCount < 5) {
                // The Location value is used as given. A relative value makes new URL throw
                // MalformedURLException, an IOException, so fetch returns null. A missing header
                // ends the loop and the redirect response itself is returned.
                url = connection.getHeaderField("Location");
                if (url == null) {
                    Logger2.warning(TAG, "Redirected: missing Location header");
                    break;
                }
                redirectionCount++;
                Logger2.info(TAG, "Redirected: %d", redirectionCount);
                // The previous connection is released before the next one replaces it, so only the
                // returned connection stays open.
                connection.disconnect();
                connection = openConnection(method, url, lastUpdated, etag, userAgent);
                connect(connection);
            }
            // Reaching 5 skips authentication entirely and returns the last response as it is.
            if (redirectionCount == 5) {
                Logger2.warning(TAG, "Max redirects exceeded");
            } else if (connection.getResponseCode() == HTTP_UNAUTHORIZED && login != null
                    && isHttpsUrl(initialUrl) && !isHttpsUrl(url)) {
                // Credentials are not sent when the chain started on https and ended on http, so
                // the 401 response is returned unchanged.
                Logger2.warning(TAG, "Authentication skipped - redirected from https to http");
            } else if (connection.getResponseCode() == HTTP_UNAUTHORIZED && login != null) {
                RFC2617Scheme auth = null;
                Logger2.info(TAG, "Attempting authentication");
                // Digest is preferred over Basic when the server offers both.
                String header = getAuthenticateHeader(connection, "Digest");
                if (header != null) {
                    auth = new DigestScheme();
                } else {
                    header = getAuthenticateHeader(connection, "Basic");
                    if (header != null) {
                        auth = new BasicScheme();
                    }
                }
                if (auth != null) {
                    // A null result leaves the original 401 connection in place, and that
                    // connection is returned.
                    String credentials = createAuthorizationHeader(method, url, login, password, auth, header);
                    if (credentials != null) {
                        connection.disconnect();
                        // The retry goes to the last redirect target, not initialUrl, because the
                        // challenge came from that URL and the header was computed for it.
                        connection = openConnection(method, url, lastUpdated, etag, userAgent);
                        Logger2.info(TAG, "Authorization - scheme=%s", auth.getSchemeName());
                        connection.setRequestProperty("Authorization", credentials);
                        connect(connection);
                    }
                } else {
                    Logger2.error(TAG, "Authorization scheme not supported");
                }
            }
        } catch (IOException e) {
            // Any IOException, from opening, connecting or reading a status, ends with null.
            // Callers count null as a network or connection error.
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
        }
        return connection;
    }

    private static boolean isRedirect(int status) {

        // Only 301, 302 and 303 are followed. Other 3xx codes, such as 307, are returned to the
        // caller as final responses.
        return status == HTTP_MOVED_TEMP || status == HTTP_MOVED_PERM || status == HTTP_SEE_OTHER;
    }

    private static boolean isHttpsUrl(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * getResponseCode blocks until the status line and headers arrive, so the logged duration
     * covers the server's reply, not just the socket connect. An IOException from either call
     * propagates to fetch.
     */
    private static void connect(HttpURLConnection conn) throws IOException {
        Logger2.info(TAG, "Connecting to server");
        long timeBefore = System.currentTimeMillis();
        conn.connect();
        int responseCode = conn.getResponseCode(); // wait for server headers
        long timeAfter = System.currentTimeMillis();
        Logger2.debug(TAG, "Connected - status=%d, duration=%d", responseCode, timeAfter - timeBefore);
    }

    /**
     * Returns 0 for a null connection or when the status cannot be read. 0 matches no case in the
     * callers' switches, so it ends in their default branch.
     */
    private static int getStatusCode(HttpURLConnection connection) {
        int statusCode = 0;
        if (connection != null) {
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return statusCode;
    }

    /**
     * Runs only from the constructor. The account manager comes through the bridge, and
     * CalDavHelper.initialize runs on every adapter construction.
     */
    private void init(Context context) {
        contentResolver = context.getContentResolver();
        accountManager = bridge.getAccountManager(context);
        userAgent = DeviceInfo.getInstance(context).userAgent;
        CalDavHelper.initialize();
    }

    /**
     * Used only by validation. A Content-Type starting with text/calendar or application/ics is
     * accepted on the header alone, while text/html also needs its first body line to start a
     * calendar.
     */
    private static boolean hasCalendarBody(HttpURLConnection conn) {
        String contentType = conn.getContentType();
        if (!isCalendarContentType(conn)) {
            return false;
        }
        if (contentType != null && contentType.startsWith(contentTypes[2])) {
            // An HTML page is accepted only when its first line starts a calendar
            return readsCalendarHeader(conn);
        } else {

            return true;
        }
    }

    /**
     * Reads the first line of the response body and checks whether it starts a calendar.
     *
     * @param conn the connection to read from
     * @return true when the first line is a calendar header
     */
    private static boolean readsCalendarHeader(HttpURLConnection conn) {
        String firstLine;
        // Reads only the first line, decoded as UTF-8. Closing the reader also closes the response
        // stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            firstLine = reader.readLine();
        } catch (IOException e) {
            // A read failure counts as no calendar, so validation reports ERROR_DATA rather than a
            // connection error.
            Logger2.logException(TAG, e, "failed - reading Stream");
            return false;
        }
        return isCalendarHeader(firstLine);
    }

    private static boolean isCalendarHeader(String line) {
        // Case-sensitive and without trimming, so a leading blank line or a byte order mark makes
        // the check fail.
        return line != null && line.startsWith("BEGIN:VCALENDAR");
    }

    /**
     * Tells whether the given HttpURLConnection is Calendar Content Type
     *
     * @param conn the connection to check
     * @return true when it is a valid content type
     */
    private static boolean isCalendarContentType(HttpURLConnection conn) {
        // Returns false when the server sends no Content-Type. For example, "text/calendar;
        // charset=utf-8" matches the first entry by prefix, while "application/json" matches none.
        String contentType = conn.getContentType();
        if (contentType != null) {
            for (String type : contentTypes) {
                if (contentType.startsWith(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an authorization header with the given credentials for the given authentication scheme.
     *
     * @param method         HTTP method, e.g. "GET"
     * @param url            target URL
     * @param username       username to use
     * @param password       password to use
     * @param authScheme     authentication scheme to use
     * @param challengeToken WWW-Authenticate header returned by the server
     * @return the created header value, e.g. "Basic QZ43hafF"
     */
    private static String createAuthorizationHeader(String method, String url, String username, String password, RFC2617Scheme authScheme, String challengeToken) {
        try {
            // The challenge must be processed before authenticate; for Digest it supplies the
            // realm and nonce the response is computed from.
            authScheme.processChallenge(new BasicHeader("WWW-Authenticate", challengeToken));
            // A null password becomes an empty one. fetch only calls this when login is non-null.
            if (password == null) {
                password = "";
            }
            Credentials credentials = new UsernamePasswordCredentials(username, password);
            HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();
            // The request is never sent. It only gives the scheme the method and URI.
            // DefaultHttpRequestFactory throws MethodNotSupportedException for methods it does not
            // know, which is caught below.
            HttpRequest httpRequest = requestFactory.newHttpRequest(method, url);
            Header authHeader = authScheme.authenticate(credentials, httpRequest);
            return authHeader.getValue();
        } catch (MalformedChallengeException e) {
            e.printStackTrace();
        } catch (MethodNotSupportedException e) {
            e.printStackTrace();
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }
        // Every caught failure yields null, which fetch treats as no credentials to send.
        return null;
    }

    public static boolean isSyncSupported(Context context) {
        return AccountSettings.isSyncEnabled(context);
    }

    /**
     * Checks whether or not the given HTTP header contains the given authentication scheme.
     *
     * @param response HTTP response
     * @param scheme   authentication scheme to search for
     * @return full authenticate header with given scheme or null if not found
     */
    private static String getAuthenticateHeader(HttpURLConnection response, String scheme) {
        // A missing header yields null. The match is a case-sensitive prefix test on each value,
        // and the whole value, parameters included, is returned so createAuthorizationHeader can
        // process it as the challenge.
        List<String> headers = response.getHeaderFields().get("WWW-Authenticate");
        if (headers != null) {
            for (String header : headers) {
                if (header.startsWith(scheme)) {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * Only logs, then leaves cancellation to the framework.
     */
    @Override
    public void onSyncCanceled() {
        Logger2.info(TAG, "onSyncCanceled()");
        super.onSyncCanceled();
    }

    /**
     * Downloads the subscribed calendar of the account and replaces its events.
     *
     * @param account    the account that should be synced
     * @param extras     SyncAdapter-specific parameters
     * @param authority  the authority of the provider to sync
     * @param provider   a ContentProviderClient that points to the ContentProvider for this
     *                   authority
     * @param syncResult SyncAdapter-specific parameters
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Logger2.info(TAG, "Checking permissions before starting sync - account=%s", Logger2.safeString(TAG, account.name));
        // checkSyncPermissions throws when permissions are missing, so the sync stops here with no
        // stats recorded.
        if (!permissionsChecked) {
            checkSyncPermissions(account, extras, authority);
        }

        Logger2.info(TAG, "Sync started - account=%s", Logger2.safeString(TAG, account.name));
        // The stored URL, credentials and last update time drive a single fetch. A null connection
        // means an IOException occurred somewhere in fetch.
        AccountDetails details = bridge.getAccountDetails(accountManager, account);
        HttpURLConnection conn = fetch("GET", details.resolvedUrl, details.username, details.password, details.lastUpdateTime, details.timeZone, userAgent);
        if (conn == null) {
            syncResult.stats.numIoExceptions++;
            Logger2.warning(TAG, "Sync finished - network error");
        } else {
            // Statuses map to SyncResult counters. 304 records nothing, 401 records an auth error,
            // and 406 or a non-calendar 200 records a parse error. Every other code, including 0
            // from getStatusCode, records a network error.
            switch (getStatusCode(conn)) {
                case HTTP_OK:
                    // success
                    if (isCalendarContentType(conn)) {
                        long timeBefore = System.currentTimeMillis();
                        try (InputStream inputStream = new BufferedInputStream(conn.getInputStream())) {
                            // Read the whole response into memory before parsing
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Copies byte by byte until read returns -1. The whole body is held in
                            // memory, so a failed download throws before any events are touched.
                            for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
                                baos.write(i);
                            }
                            try (InputStream parsingStream = new ByteArrayInputStream(baos.toByteArray())) {
                                long timeBeforeParsing = System.currentTimeMillis();
                                Logger2.debug(TAG, "Data downloaded - duration=%d", timeBeforeParsing - timeBefore);
                                // parse calendar
                                Calendar calendar = bridge.parseCalendar(parsingStream);
                                long timeAfterParsing = System.currentTimeMillis();
                                Logger2.debug(TAG, "Data parsed - duration=%d", timeAfterParsing - timeBeforeParsing);
                                // Events are deleted before the new ones are written. If
                                // insertEvents then fails, nothing here restores what clearEvents
                                // removed.
                                bridge.clearEvents(contentResolver, account, details.lastSyncTime);
                                long timeBeforeUpdate = System.currentTimeMillis();
                                Logger2.debug(TAG, "Calendar cleared - duration=%d", timeBeforeUpdate - timeAfterParsing);
                                List<EventValues> events = bridge.parseEvents(calendar, details.lastSyncTime);
                                bridge.insertEvents(contentResolver, account, events);
                                long timeAfterUpdate = System.currentTimeMillis();
                                Logger2.debug(TAG, "Calendar updated - events=%d, duration=%d", events.size(), timeAfterUpdate - timeBeforeUpdate);

                                // getDate gives 0 when the response has no Date header, and that 0
                                // is saved as is. The date and the ETag are saved only after the
                                // events were written, so a failed write keeps the previous
                                // values.
                                long serverDate = conn.getDate();
                                Logger2.debug(TAG, "Saving Date - value=%d", serverDate);
                                bridge.saveServerDate(accountManager, account, serverDate);

                                // getHeaderField returns null when no ETag is sent, and null is
                                // passed on to saveEtag.
                                String eTag = conn.getHeaderField("ETag");
                                Logger2.debug(TAG, "Saving ETag - value=%s", eTag);
                                bridge.saveEtag(accountManager, account, eTag);

                                Logger2.info(TAG, "Sync finished - success");
                            }
                        } catch (RemoteException | OperationApplicationException dbException) {
                            syncResult.databaseError = true;
                            Logger2.errorWithCause(TAG, dbException, "Sync finished - database error");
                        } catch (ParserException parserEx) {
                            syncResult.stats.numParseExceptions++;
                            Logger2.errorWithCause(TAG, parserEx, "Sync finished - parser error");
                        } catch (IOException ioEx) {
                            syncResult.stats.numIoExceptions++;
                            Logger2.errorWithCause(TAG, ioEx, "Sync finished - network error");
                        }
                    } else {
                        syncResult.stats.numParseExceptions++;
                        Logger2.warning(TAG, "Sync finished - unexpected content type");
                    }
                    break;
                case HTTP_NOT_MODIFIED:
                    // no sync, because calendar resource is not modified
                    Logger2.info(TAG, "Sync finished - no change");
                    break;
                case HTTP_UNAUTHORIZED:
                    syncResult.stats.numAuthExceptions++;
                    Logger2.warning(TAG, "Sync finished - authentication error");
                    break;

                case HTTP_NOT_ACCEPTABLE:
                    syncResult.stats.numParseExceptions++;
                    Logger2.warning(TAG, "Sync finished - unsupported content type");
                    break;
                default:
                    syncResult.stats.numIoExceptions++;
                    Logger2.warning(TAG, "Sync finished - network error");
            }
            // Every non-null connection is disconnected after the switch, whatever the status.
            conn.disconnect();
        }
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        Logger2.info(TAG, "onSyncCanceled(Thread)");
        super.onSyncCanceled(thread);
    }

    /**
     * validateAccount can return every value except SUCCESS_UPGRADE, which only
     * validateWithUpgrade produces.
     */
    public static enum ValidationResult2 {
        ERROR_CONNECT,    // Connection/server error
        ERROR_DATA,        // Not a valid calendar resource
        ERROR_AUTHENTICATE_DIGEST,    // Authentication required, Digest offered
        ERROR_AUTHENTICATE_BASIC,    // Authentication required, only Basic offered
        ERROR_AUTHENTICATE_UNSUPPORTED,    // Authentication required in an unsupported mode
        SUCCESS,        // Calendar Data found
        SUCCESS_UPGRADE,    // Calendar Data found over the https form of an http url
    }

    /**
     * Normalizes remote webcal/http/https URL to a remote HTTP or a HTTPS URL.
     *
     * @param url input url to be normalized
     * @return normalized HTTP or HTTPS URL, null if input is not a valid url
     */
    public static String normalizeUrl(String url) {
        if (url.startsWith("webcal://")) {
            // convert webcal:// to http://
            return "http://" + url.substring(9);
        } else if (url.startsWith("webcals://")) {
            // convert webcals:// to https://
            return "https://" + url.substring(10);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // this is a proper HTTP or HTTPS url
            return url;
        } else {
            // neither HTTP nor HTTPS nor webcal
            return null;
        }
    }

    /**
     * Returns the given HTTP URL as HTTPS URL.
     *
     * @param url url to be converted to https
     * @return https url, or null if not a valid http url
     */
    public static String toHttpsUrl(String url) {

        if (url.startsWith("http://")) {
            // convert http:// to https://
            return "https://" + url.substring(7);
        } else {
            // not an http url
            return null;
        }
    }

    /**
     * Tries to connect to the given url and to retrieve events.
     * Checks
     * 1. Connectivity
     * 2. Query/response is a valid calendar resource
     * 3. Authentication is valid and supported
     * <p/>
     * See {@link app.sync.SyncAdapter.ValidationResult2} for function result.
     *
     * @param testUrl   The URL to be tested
     * @param testLogin The headers login
     * @param password  The headers password
     * @param userAgent The headers userAgent
     */
    public static ValidationResult2 validateAccount(String testUrl, String testLogin, String password, String userAgent) {
        // Only whether credentials were given is logged, never their values.
        Logger2.info(TAG, "Validation started - credentials=%b", testLogin != null);

        // Stays ERROR_CONNECT for a null connection and for any status the switch does not assign,
        // such as 304, 404 or 500.
        ValidationResult2 validationResult2 = ValidationResult2.ERROR_CONNECT;
        // 0 and null add no conditional headers, so a reachable resource answers with its full
        // body.
        HttpURLConnection conn = fetch("GET", testUrl, testLogin, password, 0, null, userAgent);
        if (conn == null) {
            // Connect error
            Logger2.info(TAG, "Validation finished - error");
        } else {
            switch (getStatusCode(conn)) {
                case HTTP_OK:
                    // STATUS OK = 200
                    // check content type
                    if (hasCalendarBody(conn)) {
                        // expected Content-Type
                        Logger2.info(TAG, "Validation finished - success");
                        validationResult2 = ValidationResult2.SUCCESS;
                    } else {
                        Logger2.info(TAG, "Validation finished - unexpected content type");
                        validationResult2 = ValidationResult2.ERROR_DATA;
                    }
                    break;

                // A 401 here means no accepted credentials were sent. The result names the scheme
                // the server offers, preferring Digest just as fetch does.
                case HTTP_UNAUTHORIZED:
                    String digest = getAuthenticateHeader(conn, "Digest");
                    if (digest != null) {
                        Logger2.info(TAG, "Validation finished - Digest authentication required");
                        validationResult2 = ValidationResult2.ERROR_AUTHENTICATE_DIGEST;
                    } else {
                        String basic = getAuthenticateHeader(conn, "Basic");
                        if (basic != null) {
                            Logger2.info(TAG, "Validation finished - Basic authentication required");
                            validationResult2 = ValidationResult2.ERROR_AUTHENTICATE_BASIC;
                        } else {
                            Logger2.info(TAG, "Validation finished - unsupported authentication required");
                            validationResult2 = ValidationResult2.ERROR_AUTHENTICATE_UNSUPPORTED;
                        }
                    }
                    break;

                case HTTP_NOT_ACCEPTABLE:
                    validationResult2 = ValidationResult2.ERROR_DATA;
                    Logger2.info(TAG, "Validation finished - unsupported content type");

                default:
                    Logger2.info(TAG, "Validation finished - error");

            }
            // Disconnected on every branch once a connection exists.
            conn.disconnect();
        }

        return validationResult2;
    }

    /**
     * Tries to connect to the given url and to retrieve events.
     * Checks
     * 1. Connectivity
     * 2. Query/response is a valid calendar resource
     * 3. Authentication is valid and supported
     * <p/>
     * See {@link app.sync.SyncAdapter.ValidationResult2} for function result.
     *
     * @param testUrl   The URL to be tested
     * @param testLogin The headers login
     * @param password  The headers password
     * @param userAgent The headers userAgent
     */
    public static ValidationResult2 validateWithUpgrade(String testUrl, String testLogin, String password, String userAgent) {
        ValidationResult2 result = ValidationResult2.ERROR_CONNECT;

        String secureUrl = toHttpsUrl(testUrl);
        if (secureUrl != null) {
            result = validateAccount(secureUrl, testLogin, password, userAgent);
        }
        if (result == ValidationResult2.SUCCESS) {
            return ValidationResult2.SUCCESS_UPGRADE;
        } else {
            // could not use secure connection - fall back to non-secured connection
            result = validateAccount(testUrl, testLogin, password, userAgent);
            return result;
        }
    }

    /**
     * Thin instance wrappers over URL.openConnection and the static EventParser, CalendarWriter
     * and AccountHelper calls, so SyncAdapter reaches all of them only through the bridge field.
     */
    static class SyncBridge {
        public AccountManager getAccountManager(Context context) {
            return AccountManager.get(context);
        }

        public HttpURLConnection openConnection(String urlString) throws IOException {
            // The cast requires an http or https URL.
            return (HttpURLConnection) new URL(urlString).openConnection();
        }

        public Calendar parseCalendar(InputStream is) throws IOException, ParserException {
            return EventParser.parseCalendar(is);
        }

        public List<EventValues> parseEvents(Calendar response, long value) {
            return EventParser.parseEvents(response, value);
        }

        public void clearEvents(ContentResolver contentResolver, Account account, long date) throws RemoteException, OperationApplicationException {
            CalendarWriter.deleteEventsForCalendar(contentResolver, account, date);
        }

        public void insertEvents(ContentResolver contentResolver, Account account, List<EventValues> events) throws RemoteException, OperationApplicationException {
            CalendarWriter.writeEvents(contentResolver, account, events);
        }

        public void saveServerDate(AccountManager accountManager, Account account, long serverDate) {
            AccountHelper.setLastUpdateTime(accountManager, account, serverDate);
        }

        public void saveEtag(AccountManager accountManager, Account account, String etag) {
            AccountHelper.setEtag(accountManager, account, etag);
        }

        public AccountDetails getAccountDetails(android.accounts.AccountManager accountManager, android.accounts.Account account) {
            return AccountHelper.readAccountDetails(accountManager, account);
        }
    }
}
