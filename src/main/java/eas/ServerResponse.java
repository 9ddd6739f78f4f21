package eas;

import android.net.Uri;

import app.ssl.ProtocolUrls;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import lombok.SneakyThrows;

/**
 * The HTTP answer of an ActiveSync server: status, headers and the body, un-gzipped when the
 * server compressed it.
 */
public class ServerResponse {
    private final HttpResponse response;
    private final int status;
    private final HttpEntity entity;
    private InputStream input;
    private boolean closed;

    private ServerResponse(HttpResponse response) {
        this.response = response;
        this.status = response.getStatusLine().getStatusCode();
        this.entity = response.getEntity();
    }

    public static ServerResponse execute(ProtocolUrls factory, HttpClient client, HttpUriRequest request)
            throws IOException {
        return new ServerResponse(client.execute(request));
    }

    public int getStatus() {
        return status;
    }

    public Header getHeader(String name) {
        return response.getFirstHeader(name);
    }

    public int getContentLength() {
        return entity == null ? 0 : (int) entity.getContentLength();
    }

    public boolean isEmpty() {
        return entity == null || entity.getContentLength() == 0;
    }

    @SneakyThrows
    public InputStream getInputStream() {
        if (input == null && entity != null) {
            input = entity.getContent();
            Header encoding = entity.getContentEncoding();
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                input = new GZIPInputStream(input);
            }
        }
        return input;
    }

    public boolean isSuccess() {
        return status == 200;
    }

    public boolean isBadRequest() {
        return status == 400;
    }

    public boolean isUnauthorized() {
        return status == 401;
    }

    public boolean isForbidden() {
        return status == 403;
    }

    /** 401, or 496 when the server asks for a client certificate. */
    public boolean isAuthError() {
        return status == 401 || status == 496;
    }

    public boolean isCertificateRequired() {
        return status == 496;
    }

    /** HTTP 449: the device must provision again. */
    public boolean isProvisionError() {
        return status == 449;
    }

    public boolean isKnownError() {
        return isProvisionError();
    }

    public boolean isHttpRedirect() {
        return status == 301 || status == 302;
    }

    /** An HTTP redirect, or ActiveSync's 451 that names another server. */
    public boolean isRedirect() {
        return isHttpRedirect() || status == 451;
    }

    public Uri getLocation() {
        String url = getRedirectUrl();
        return url == null ? null : Uri.parse(url);
    }

    public String getRedirectUrl() {
        Header location = getHeader(status == 451 ? "X-MS-Location" : "Location");
        return location == null ? null : location.getValue();
    }

    /** The server address (host and port) of the redirect, for the account's host settings. */
    public String getRedirectUri() {
        String url = getRedirectUrl();
        if (url == null) {
            return null;
        }
        try {
            return URI.create(url).getRawAuthority();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Seconds the server asked to wait (Retry-After), 0 when it gave none. */
    public int getRetryAfter() {
        Header retry = getHeader("Retry-After");
        if (retry != null) {
            try {
                return Integer.parseInt(retry.getValue().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public void close() {
        if (!closed) {
            closed = true;
            try {
                if (input != null) {
                    input.close();
                } else if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } catch (IOException ignored) {
            }
        }
    }
}
