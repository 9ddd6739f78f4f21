package sync.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.caldav.CalDavCalendarSource;
import app.draterix.DrateRixContactSource;
import app.errors.CodedException;

import common.AppLogger;

import dav.source.DavSource;

/**
 * Checks whether settings reach a CalDAV or CardDAV server: runs the resource-home discovery of
 * the account's source and answers a bundle with {@link #KEY_RESULT}, and {@link #KEY_URL} (the
 * resource home found) or {@link #KEY_ERROR_CODE} (the discovery's error code; 4 for refused
 * credentials).
 */
public final class ConnectionTester {
    public static final String KEY_RESULT = "result";
    public static final String KEY_URL = "url";
    public static final String KEY_ERROR_CODE = "error_code";

    private ConnectionTester() {
    }

    public static Bundle checkCalendarHost(Context context, String host, int port, int authFlags, String password, String domain) {
        return check(new CalDavCalendarSource(context, null, -1), hostUri(host, port, authFlags), user(host, domain), password);
    }

    public static Bundle checkCalendarUrl(Context context, String url, String password, String domain) {
        return check(new CalDavCalendarSource(context, null, -1), Uri.parse(url), domain, password);
    }

    public static Bundle checkContactsHost(Context context, String host, int port, int authFlags, String password, String domain) {
        return check(new DrateRixContactSource(context, null), hostUri(host, port, authFlags), user(host, domain), password);
    }

    public static Bundle checkContactsUrl(Context context, String url, String password, String domain) {
        return check(new DrateRixContactSource(context, null), Uri.parse(url), domain, password);
    }

    /** The user to sign in with: the given one, else the address that names the host. */
    private static String user(String host, String domain) {
        return TextUtils.isEmpty(domain) ? host : domain;
    }

    /**
     * The server of a host name or of an address's domain, https where the auth flags ask for
     * TLS (as the sync adapters read them), with the port where one is given.
     */
    static Uri hostUri(String host, int port, int authFlags) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String server = host.substring(host.lastIndexOf('@') + 1);
        Uri uri = Uri.parse(((authFlags & 3) != 0 ? "https://" : "http://") + server);
        if (port > 0 && uri.getPort() < 1) {
            uri = uri.buildUpon().encodedAuthority(uri.getHost() + ":" + port).build();
        }
        return uri;
    }

    private static Bundle check(DavSource<?, ?> source, Uri uri, String user, String password) {
        Bundle result = new Bundle();
        try {
            Uri home = source.discoverResourceHome(uri, user, password);
            result.putBoolean(KEY_RESULT, home != null);
            if (home != null) {
                result.putString(KEY_URL, home.toString());
            }
        } catch (CodedException e) {
            AppLogger.warn("ConnectionTester", "check failed with code %d", e.getCode());
            result.putBoolean(KEY_RESULT, false);
            result.putInt(KEY_ERROR_CODE, e.getCode());
        }
        return result;
    }
}
