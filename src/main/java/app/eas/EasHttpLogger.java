/*
 * Logs Apache HttpClient traffic as both a request and a response interceptor. On userdebug or eng
 * builds with level 2 logging for the EAS tag, every header is written in full. Otherwise, when
 * the tag's level allows, Authorization and Cookie headers, and Set-Cookie on responses, appear as
 * a ${token} placeholder. Request bodies are logged only for entity-enclosing requests.
 */
package app.eas;

import android.os.Build;
import android.util.Base64;

import common.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that logs request and response headers and small request bodies.
 * <p>
 * Authorization and cookie headers are only logged in full on userdebug and eng builds.
 */
public class EasHttpLogger implements HttpRequestInterceptor, HttpResponseInterceptor {

    /**
     * Callers check for HttpEntityEnclosingRequest first, so the cast holds. Only repeatable
     * entities are written, since writeTo on a non-repeatable entity would consume the content
     * needed for sending.
     */
    private static void logRequestBody(final HttpUriRequest request) throws IOException {
        final HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
        if (entity != null && entity.isRepeatable()) {
            final long cl = entity.getContentLength();
            // A content length below 1024, including the negative value HttpClient uses for an
            // unknown length, writes the whole body to memory and logs it as Base64 on one line.
            if (cl < 1024) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                AppLogger.info("EAS", "Sending '%s'", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
            } else {
                AppLogger.info("EAS", "Sending %d bytes", cl);
            }
        }
    }

    private static void logRequestHeaders(final HttpUriRequest request, final boolean fullDebug) throws IOException {
        AppLogger.info("EAS", "Sending request headers:");
        for (Header h : request.getAllHeaders()) {

            // With fullDebug false, the two named headers keep their names but their values are
            // replaced.
            if (fullDebug || (!h.getName().equals("Authorization") && !h.getName().equals("Cookie"))) {
                AppLogger.info("EAS", "  Header '%s': '%s'", h.getName(), h.getValue());
            } else {
                AppLogger.info("EAS", "  Header '%s': ${token}", h.getName());
            }

        }
        if (request instanceof HttpEntityEnclosingRequest) {
            logRequestBody(request);
        }
    }

    private static void logResponseHeaders(final HttpResponse response, final boolean fullDebug) {
        AppLogger.info("EAS", "Received response headers:");
        for (Header h : response.getAllHeaders()) {

            // Responses also hide Set-Cookie, which the request check does not include.
            if (fullDebug || (!h.getName().equals("Authorization") && !h.getName().equals("Cookie")
                    && !h.getName().equals("Set-Cookie"))) {
                AppLogger.info("EAS", "  Header '%s': '%s'", h.getName(), h.getValue());
            } else {
                AppLogger.info("EAS", "  Header '%s': ${token}", h.getName());
            }

        }
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws IOException {
        // Only HttpUriRequest instances are logged, since logRequestHeaders takes that type; other
        // requests pass through unlogged.
        if (request instanceof HttpUriRequest) {
            final String buildType = Build.TYPE;
            // Build.TYPE decides whether values are shown in full; the level checks decide whether
            // anything is logged at all.
            if ((buildType.equals("userdebug") || buildType.equals("eng")) && AppLogger.isLoggable("EAS", 2)) {
                logRequestHeaders((HttpUriRequest)request, true);
            } else if (AppLogger.isLoggable("EAS", 3)) {
                logRequestHeaders((HttpUriRequest)request, false);
            }
        }
    }

    @Override
    public void process(final HttpResponse response, final HttpContext context) {
        final String buildType = Build.TYPE;
        if ((buildType.equals("userdebug") || buildType.equals("eng")) && AppLogger.isLoggable("EAS", 2)) {
            logResponseHeaders(response, true);
        } else if (AppLogger.isLoggable("EAS", 2)) {
            logResponseHeaders(response, false);
        }
    }

}
