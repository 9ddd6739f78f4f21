/*
 * Links certificate-check events for one account to a CertNotificationHelper, and answers the
 * user's certificate decision with a sync request. connect builds the helper from the account's
 * receive HostAuth, chains a CertNotificationResponseHelper between that helper and this object,
 * and starts the connection. onConnectionSucceeded and onUntrustedCertificate forward to the
 * helper, so connect must have run first. Acceptance and rejection both call
 * SyncHelper.requestSync for the account given to the constructor.
 */
package ews.auth;

import android.accounts.Account;
import android.content.Context;

import app.common.AppLogger;

import app.ssl.CertNotificationHelper;
import app.ssl.CertNotificationResponseHelper;

import com.garrobex.email.provider.contract.HostAuth;

import ews.SyncHelper;

public class EwsAuthCallback implements CertNotificationResponseHelper.ResponseListener {

    private final Account account;
    private Context appContext;
    private CertNotificationHelper connection = null;

    public EwsAuthCallback(final Context appContext, final Account account) {
        this.appContext = appContext;
        this.account = account;
    }

    public void onConnectionSucceeded() {
        AppLogger.debug("EWS", "Connection succeeded - clearing errors");
        connection.onConnectionSuccess();
    }

    public void onUntrustedCertificate(final Exception e) {
        AppLogger.debug("EWS", "Untrusted certificate error - popping notification");
        connection.handleUntrustedCertError(e);
    }

    /**
     * synchronized together with the null check, so concurrent or repeated calls build only one
     * helper. Later calls return at once even when they pass a different account.
     */
    public synchronized void connect(final Context context, final com.garrobex.email.provider.contract.Account account) {
        if (connection != null) {
            return;
        }
        HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
        connection = new CertNotificationHelper(context, hostAuth);
        CertNotificationResponseHelper responseHelper = new CertNotificationResponseHelper(connection);
        responseHelper.setListener(this);
        // The helper gets responseHelper as its listener and responseHelper gets this object,
        // linking all three before connectToService starts.
        connection.setListener(responseHelper);
        connection.connectToService();
    }

    @Override
    public void onAccept() {
        AppLogger.info("EWS", "Certificate acceptance: issuing sync request");
        SyncHelper.requestSync(appContext, account);
    }

    @Override
    public void onReject() {
        AppLogger.info("EWS", "Certificate rejection: issuing sync request");
        SyncHelper.requestSync(appContext, account);
    }
}
