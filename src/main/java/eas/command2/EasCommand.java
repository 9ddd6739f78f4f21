package eas.command2;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.security.KeyChainException;

import com.garrobex.eas.service.ServerConnection;
import com.garrobex.eas.service.WakeLockManager;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.utils.Utility;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.security.trustmgr.jca.CertificateValidationException;
import com.garrobex.wbxml.UnclosedTagsException;
import com.garrobex.wbxml.WbxmlSerializer;

import app.common.Logger2;
import eas.ServerResponse;
import app.oauth.OAuthHelper;
import sync.result.EasStatusCodes;
import sync.result.SyncResult2;
import app.account.setup.MessageStore;
import app.eas.command.WbxmlUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Provides a simplified way to send EAS commands to the server.
 */
public abstract class EasCommand {

    // This is the longest time allowed between sending a request and receiving the response
    private static final long LONG_TIMEOUT = TimeUnit.SECONDS.toMillis(120);
    // short timeout for schedule wake up and release wake locks
    private static final long SHORT_TIMEOUT = TimeUnit.SECONDS.toMillis(2);

    /**
     * When this is null, executeRequest neither schedules a wakeup before a request nor reacquires the
     * wake lock after it.
     */
    private WakeLockManager wakeLock = null;

    /**
     * The copy constructor shares this same object, so stopping or redirecting one command affects
     * every command built from it.
     */
    ServerConnection connection;

    final Context context;
    final long accountId;


    EasCommand(Context context, long accountId, ServerConnection connection) {
        this.context = context;
        this.accountId = accountId;
        this.connection = connection;
    }

    EasCommand(Context context, com.garrobex.email.provider.contract.Account jbAccount, HostAuth hostAuth) {
        // Each command built from an account gets its own new ServerConnection.
        this(context, jbAccount.id, new ServerConnection(context, jbAccount, hostAuth));
    }

    EasCommand(Context context, com.garrobex.email.provider.contract.Account jbAccount) {
        // Uses the account's receive host auth.
        this(context, jbAccount, jbAccount.hostAuthRecv);
    }

    /**
     * Shares context, account id and the connection object itself, not a copy.
     */
    EasCommand(EasCommand command) {
        this(command.context, command.accountId, command.connection);
    }

    /**
     * @return the underlying command name.
     */
    public abstract String getCommandName();


    protected boolean allowsRetry() {
        return true;
    }

    protected boolean requiresPolicy() {
        return true;
    }

    public boolean isFinalStep() {
        return false;
    }

    /**
     * @return true if the command requires a secure connection or false if
     *         it does not matter.
     */
    boolean isSecureRequest() {
        return false;
    }

    /**
     * Runs the command and stores its status in the given SyncResult object.
     * @param syncResult The object to populate with status and extra error information.
     */
    public abstract void perform(SyncResult2 syncResult);

    //
    // Base protocol operations
    //
    /**
     * Called when the server reports that the device is not provisioned.
     */
    void onProvisionRequired(SyncResult2 syncResult) {
    }

    /**
     * Closes a closeable object (InputStream, OutputStream).
     */
    static void closeQuietly(Closeable stream) {
        // A null stream is ignored, and a failed close is only logged and never thrown.
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (IOException ioe) {
            Logger2.w("EAS", "IOException while cleaning up closeable object: %s", WbxmlUtils.getErrorMessage(ioe));
        }
    }

    /**
     * @return the string that identifies the current command for logging/status checking.
     * Just a wrapper around the abstract getCommandName so it is handled properly if the
     * protocol commandName has not been set.
     *
     */
    public String getCommandNameSafe() {
        // getCommandName may throw IllegalStateException before it is set up, so this returns a
        // placeholder that is safe to log.
        try {
            return getCommandName();
        } catch (IllegalStateException ex) {
            return "uninitialized command";
        }

    }

    /**
     * Build the generic command URL by the information from the connection.
     *
     * @return the query
     */
    String buildQuery() {
        return connection.getCommandUrl(getCommandName());
    }

    /**
     * The protocol version currently being used when talking to the server.
     * @return
     */
    final int getProtocolVersion() {
        return connection.getProtocolVersion();
    }

    protected String getPolicyKey() {
        return connection.getServerAddress();
    }

    String getContentType(boolean hasData) {
        return hasData ? "application/vnd.ms-sync.wbxml" : null;
    }

    /**
     * Constructs the http request for the command and sets any request parameters.
     *
     * @return the built http request.
     */
    private HttpUriRequest buildRequest() {
        final String query = buildQuery();
        // A null query sends the default OPTIONS request, and createRequestEntity is not called at
        // all.
        if (query == null) {
            return connection.createDefaultOptionsRequest();
        } else {
            final HttpEntity entity = createRequestEntity();
            // A command with no body gets a null content type.
            final String contentType = getContentType(entity != null);
            return connection.createPostRequest(
                    query, entity, contentType, allowsRetry(), requiresPolicy(), isSecureRequest());
        }
    }

    /**
     * @return the timeout used by this command for each single request (not counting retries and redirect).
     */
    long getTimeout() {
        return LONG_TIMEOUT;
    }

    final HttpEntity encodeWbxml(WbxmlSerializer serializer) {
        final byte[] bytes = serializer.toBytes();
        // The bytes are only dumped when verbose logging is on.
        if (Logger2.isLoggable("EAS", 2)) {
            Logger2.logBytes("EAS", 2, bytes);
        }
        return new ByteArrayEntity(bytes);
    }

    final HttpEntity createEntity(byte[] bytes) {
        if (bytes != null && Logger2.isLoggable("EAS", 2)) {
            Logger2.logBytes("EAS", 2, bytes);
        }
        // Null bytes give a null entity, which sends a request with no body.
        return bytes != null ? new ByteArrayEntity(bytes) : null;
    }

    /**
     * Creates the entity to be sent in the request. If null is returned, a plain request is sent.
     *
     * @return the request entity or null.
     */
    protected abstract HttpEntity createRequestEntity();


    String getCommandSignature() {
        return connection.getTravelerUrl(getCommandName());
    }

    // Private (internal) API
    /**
     * Updates the protocol version stored in the devices' account and in the local {@link #connection} member.
     *
     * @param protocolVersion the updated protocol version.
     */
    final void updateProtocolVersion(String protocolVersion) {
        // The provider is only written when the connection reports that the version changed; an
        // accountId of -1 has no stored row to update.
        if (connection.updateProtocolVersion(protocolVersion)) {
            if (accountId != -1) {
                final Uri accountUri = ContentUris.withAppendedId(
                        com.garrobex.email.provider.contract.Account.accountUri, accountId);
                ContentValues values = new ContentValues(2);

                // The int version is widened to double for this comparison.
                if (getProtocolVersion() >= 12.0) {
                    int oldFlags = Utility.getFirstRowInt(context, accountUri,
                            com.garrobex.email.provider.contract.Account.idFlagsProjection, null, null, null, 1, 0);
                    // Example: oldFlags 0x0001 becomes 0x1801. If both bits are already set, flags
                    // are not written and only protocolVersion is updated.
                    int flags = oldFlags | 0x1800;
                    if (oldFlags != flags) {
                        values.put("flags", flags);
                    }
                }

                // initial version updated.
                values.put("protocolVersion", protocolVersion);
                context.getContentResolver().update(accountUri, values, null, null);
            }
        }
    }


    final boolean hasPendingWork() {
        return connection.validateCertificate();
    }

    /**
     * Returns a boolean indicating whether the underlying connection is stopped and the current request should be stopped.
     *
     * @return true if the connection is stopped, false otherwise.
     */
    public final boolean isCancelled() {
        // Any nonzero reason counts as cancelled, but executeRequest only treats reason 1 as an
        // intentional stop.
        return connection.getInterruptReason() != 0;
    }

    /**
     * Called to handle the response from the Exchange server after the HTTP request has been sent.
     *
     * @param response the response object used to handle the response stream.
     * @param syncResult the SyncResult object to save errors.
     */
    protected abstract void onResponse(ServerResponse response, SyncResult2 syncResult) throws IOException;

    /**
     * Called when a request has not succeeded.
     *
     * @param syncResult the sync result for errors.
     */
    // Callback methods
    protected void onRequestFailed(SyncResult2 syncResult) {
    }

    public void setWakeLock(WakeLockManager wakeLock) {
        this.wakeLock = wakeLock;
    }

    /**
     * Stops the connection; when called on the main thread the stop runs in the background.
     */
    public final void stopInBackground() {
        // On the main thread the stop is handed to an AsyncTask so the caller does not block. On
        // other threads it runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    connection.stop();
                    return null;
                }

            }.execute();
        } else {
            connection.stop();
        }
    }

    // Sends the request and handles the response, following redirects
    final void executeRequest(SyncResult2 syncResult) {
        // The redirect count lasts across loop passes; the third redirect ends the loop with
        // status 2000.
        int redirects = 0;
        MAINLOOP: while (true) {
            ServerResponse response;
            try {
                // The token is refreshed and the request rebuilt on every pass, so a redirect is
                // sent to the updated server address.
                connection.refreshAuthToken();
                HttpUriRequest request = buildRequest();
                long timeout = getTimeout();
                // The wakeup is scheduled from the request timeout. The finally block below
                // reacquires the lock and cancels the wakeup on every path.
                if ( wakeLock != null ) {
                    wakeLock.scheduleWakeupAndReleaseWakeLockDelayed(SHORT_TIMEOUT, timeout);
                }
                response = connection.execute(request, timeout, true);
            } catch (SocketTimeoutException e) {
                Logger2.i("EAS", e, "SocketTimeoutException while sending request");
                syncResult.statusCode = SyncResult2.CODE_SOCKET_TIMEDOUT;
                return;
            } catch (SSLException e) {
                Logger2.i("EAS", e, "SSLException while sending request: %s", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_SSL_FAILURE;
                // A certificate validation cause overrides 2100 with 2050 and keeps the exception
                // for the caller.
                if (e.getCause() instanceof CertificateValidationException) {
                    syncResult.statusCode = SyncResult2.CODE_UNTRUSTED_CERT;
                    syncResult.exception = e;
                }
                return;
            } catch (ConnectTimeoutException e) {
                Logger2.i("EAS", "ConnectTimeoutException while sending request: %s", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_CONNECT_TIMEDOUT;
                return;
            } catch (UnknownHostException e) {
                Logger2.i("EAS", "UnknownHostException while sending request: %s", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_HOST_ERROR;
                return;
            } catch (SocketException e) {
                // Reason 1 means stop() was called, so the socket error is reported as 1010 rather
                // than as a network fault.
                if (connection.getInterruptReason() == 1) {
                    Logger2.d("EAS", "Connection was intentionally stopped (Socket Exception)");
                    syncResult.statusCode = SyncResult2.CODE_ABORT;
                    return;
                }
                Logger2.i("EAS", e, "Socket error while sending request");
                syncResult.statusCode = SyncResult2.CODE_SOCKET_ERROR;
                return;
            } catch (IOException e) {
                if (connection.getInterruptReason() == 1) {
                    Logger2.d("EAS", "Connection was intentionally stopped (IO Exception)");
                    syncResult.statusCode = SyncResult2.CODE_ABORT;
                    return;
                }
                syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
                final String IOE_MESSAGE_HEAD = "IOException while sending request";
                final Throwable cause = e.getCause();
                // Certificate problems wrapped inside an IOException are reported as 2050, not as
                // the generic 2010.
                if (cause instanceof CertPathValidatorException || cause instanceof CertificateException) {
                    syncResult.statusCode = SyncResult2.CODE_UNTRUSTED_CERT;
                    Logger2.i("EAS", "Certificate exception while sending request: %s", WbxmlUtils.getErrorMessage(e));
                } else {
                    Logger2.i("EAS", e, IOE_MESSAGE_HEAD);
                }

                return;
            } catch (CertificateException e) {
                final Throwable cause = e.getCause();
                // Only a KeyChainException wrapping an IllegalStateException is downgraded to the
                // network status 2010. Every other CertificateException gives 2040.
                if (cause instanceof KeyChainException) {
                    final Throwable nestedCause = cause.getCause();
                    if (nestedCause instanceof IllegalStateException) {
                        Logger2.i("EAS", "Convert CertificateException into network failure (%s)",
                                nestedCause.getMessage());
                        syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
                        syncResult.exception = e;
                        return;
                    }
                }
                Logger2.i("EAS", "CertificateException while sending request: %s", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
                return;
            } catch (IllegalStateException e) {
                Logger2.e("EAS", "Exception while sending request (%s)", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            } catch (UnclosedTagsException e) {
                Logger2.e("EAS", "Exception while creating request (%s)", WbxmlUtils.getErrorMessage(e));
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            } catch (OAuthHelper.OAuthException oae) {
                oae.logError();
                syncResult.exception = oae;
                // A retryable OAuth failure is reported like a network error, and any other as
                // 2030.
                syncResult.statusCode = (oae.isRetryable()) ? 2010 : 2030;
                return;
            }  finally {
                // Runs after every send attempt, including those ended by the catches above.
                // onRequestFailed sees only failures from the send phase, not from response
                // handling.
                if ( syncResult != null && !syncResult.isSuccess() ) {
                    onRequestFailed(syncResult);
                }
                if ( wakeLock != null ) {
                    wakeLock.acquireWakeLockAndCancelWakeup();
                }
            }

            // requestId holds the HTTP status here, and handleStatusCode and the redirect log read
            // it.
            syncResult.requestId = response.getStatus();
            try {
                if (response.isSuccess()) {
                    try {
                        onResponse(response, syncResult);
                    } catch (IOException e) {
                        Logger2.e("EAS", e, "Exception while handling response");
                        syncResult.statusCode = SyncResult2.CODE_RESPONSE_PROCESSING_ERROR;
                        return;
                    }
                } else {
                    // A true result means the subclass has set the final status, and nothing below
                    // runs.
                    if (handleStatusCode(response, syncResult)) {
                        return;
                    }

                    Logger2.i("EAS", "Received HTTP code %d", response.getStatus());
                    // Known HTTP errors use markFailed; any other non-success status becomes 1000.
                    if (response.isKnownError()) {
                        syncResult.markFailed();
                    } else {
                        syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                    }
                }

                // A success or a final status ends the loop. The checks below handle only
                // non-final failures.
                if (syncResult.isSuccess() || EasStatusCodes.isFinalStatus(syncResult.statusCode)) {
                    return;
                }

                if (response.isForbidden()) {
                    Logger2.w("EAS", "Forbidden response");
                    syncResult.statusCode = SyncResult2.CODE_FORBIDDEN;
                    return;
                }
                // A temporary status also goes to onProvisionRequired, which does nothing in this
                // base class.
                if (SyncResult2.isTemporary(syncResult.statusCode) || response.isProvisionError()) {
                    Logger2.w("EAS", "Provisioning error");
                    syncResult.markFailed();
                    onProvisionRequired(syncResult);

                    return;
                } else if (response.isAuthError()) {
                    Logger2.e("EAS", "Authentication error");
                    if (response.isCertificateRequired()) {
                        syncResult.statusCode = SyncResult2.CODE_CLIENT_CERT_REQUIRED;
                    } else {
                        syncResult.statusCode = SyncResult2.CODE_AUTHENTICATION_ERROR;
                    }
                    return;
                } else if (response.isRedirect()) {
                    ++redirects;
                    Logger2.i("EAS", "Received HTTP redirect from host");
                    // dataPresent is ORed with whether the server address actually changed.
                    syncResult.dataPresent |= connection.updateServerAddress(response.getRedirectUri());
                    if (redirects >= 3) {
                        break MAINLOOP;
                    }
                    // The result is cleared so the next pass starts from a clean status.
                    syncResult.reset();
                } else {
                    return;
                }
            } finally {
                // The response is closed on every exit, including the return statements and the
                // break.
                response.close();
            }
        }

        // Only reached through the break after the third redirect.
        Logger2.e("EAS", "Too many redirects, http status:%d", syncResult.requestId);
        syncResult.statusCode = SyncResult2.CODE_TOO_MANY_REDIRECTS;
    }

    protected boolean handleStatusCode(ServerResponse response, SyncResult2 syncResult) {
        if (syncResult.requestId == 503) {
            // retryCount holds the server's requested wait rather than a count of retries.
            syncResult.retryCount = response.getRetryAfter();
            syncResult.statusCode = SyncResult2.CODE_SERVER_BUSY;
            Logger2.i("EAS", "Received HTTP code 503 (Server is Busy). Requested wait: %d",
                    syncResult.retryCount);
            return true;
        } else if (syncResult.requestId == 507) {
            syncResult.statusCode = 3060;
            Logger2.i("EAS", "Received HTTP code 507 (Insufficient Storage).");
            return true;
        }
        return false;
    }

    /**
     * Requests a no-op sync for the given account and authority.
     */
    static void requestNoOpSync(Account account, String authority, Context context) {
        Bundle extras = new Bundle(1);
        // Marks this sync request as a no-op for the sync component.
        extras.putBoolean("__noop__", true);

        DozeAccountSyncHelper.requestSync(account, authority, extras,
                MessageStore.getSyncComponentName(authority), context);
        Logger2.d("EAS", "requestSync Command requestNoOpSync %s, %s", account.toString(),
                extras.toString());
    }
}
