package sync.util;

import android.accounts.Account;
import android.content.Context;

import app.errors.CodedException;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * HTTP client of one DAV account. Each request's answer is read in full before its connection is
 * released, so the caller reads status, headers and body afterwards. A request the server refuses
 * for its credentials (401) fails with code 4, the code the sync adapters count as an
 * authentication failure.
 */
public class DavClient extends HttpClient {
    private boolean authenticated;

    public DavClient(Context context, Account account, String password) {
    }

    /** Sends the request, trying again on a network error until the attempts are used up. */
    public int execute(HttpMethod method, int attempts) throws IOException, CodedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return execute(method);
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw e;
                }
            }
        }
    }

    public int execute(HttpMethod method) throws IOException, CodedException {
        try {
            int status = executeMethod(method);
            method.getResponseBody();
            authenticated |= HttpStatus.isSuccess(status);
            if (status == 401) {
                throw new CodedException(4, "Authentication failed: " + method.getName() + " " + method.getPath());
            }
            return status;
        } finally {
            method.releaseConnection();
        }
    }

    public int executeWithDepth(HttpMethod method, int depth) throws IOException, CodedException {
        method.setRequestHeader("Depth", String.valueOf(depth));
        return execute(method);
    }

    /** True once a request has been answered with success. */
    public boolean isAuthenticated() {
        return authenticated;
    }
}
