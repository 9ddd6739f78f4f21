/*
 * Turns untrusted-certificate failures for one HostAuth into user notifications and carries the
 * user's answer back to the caller. connectToService must run first: it creates the service
 * connection and, on a background thread, binds it and connects the exemption manager.
 * handleUntrustedCertError and sendNotification dereference serviceConnection directly.
 * handleUntrustedCertError pulls the validation result out of the error, rates its severity, and
 * either shows a notification or asks the user. The answer arrives in responseListener, which
 * clears the notification, stores a rejection as an exemption, and forwards the decision to the
 * CertDecisionListener. onConnectionSuccess removes stored exemptions, and close or
 * closeOptionally unbinds the service and disconnects the manager.
 */
package app.ssl;

import android.content.Context;
import android.os.RemoteException;

import app.common.Logger2;
import app.logging.Logger;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.galsarel.ICertNotificationService;
import com.garrobex.security.galsarel.CertServiceConnection;
import com.garrobex.security.galsarel.GalsaRelResponseListener;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

/*
* Helper class for handling the CertNotificationService and the untrusted cert notifications.
*/
public class CertNotificationHelper {

    // The hostAuth that this class is working on.
    private HostAuth hostAuth;

    // An email address associated with the account we are working with.
    private String emailAddress;

    // The Android context.
    private Context context;

    // The bound connection to the cert notification api service.
    private volatile CertServiceConnection serviceConnection;

    /**
     * Assigned on the thread started by connectToService; volatile so other threads see the new
     * instance. Null until that thread runs.
     */
    private volatile CertificateExemptionManager exemptionManager;

    /**
     * Receives the user's decision after any notification has been cleared; may be null, in which
     * case the decision is only handled here.
     */
    private CertDecisionListener listener;

    // Responses to the user made CertNotification request.
    private GalsaRelResponseListener.ListenerStub responseListener = new GalsaRelResponseListener.ListenerStub() {
        // Codes 100, 101, 200 and 201 are handled as trusted, and 300 as rejected. Any other code
        // falls through the switch with no action.
        @Override
        public void deliverResponse(int response, ValidationResult result, CertificateScope scope) {
            // Clear the notification if any and handle the response.
            ICertNotificationService service = serviceConnection.getService();
            switch (response) {
                // Trusted responses
                case 100:
                case 101:
                case 200:
                case 201:
                    if (service != null) {
                        // Clears by application scope, the same key that handleSeverity checks
                        // with hasNotification.
                        service.clearNotification(scope.getApplicationScope());
                    }
                    if (listener != null) {
                        try {
                            listener.onTrusted(result, scope);
                        } catch (Exception e){
                            // Listener exceptions are caught so that a failing callback cannot
                            // break delivery of the service response.
                            Logger2.warnThrowable(Logger.LOG_TAG, e, "OnUserTrusted callback has exception");
                        }
                    }
                    break;

                // Rejected response
                case 300:
                    // Add an exception for this untrusted cert
                    try {
                        // Stored under buildScope(), the host's primary scope, rather than the
                        // delivered scope. This lets the exists check in promptUser find it on the
                        // next failure, so that host is not prompted again.
                        exemptionManager.add(buildScope(), result);
                    } catch (CertificateExemptionManagerException certFwEx) {
                        Logger2.warnThrowable(Logger.LOG_TAG, certFwEx, "Cannot save rejected cert exception");
                    }

                    if (service != null) {
                        service.clearNotification(scope.getApplicationScope());
                    }

                    if (listener != null) {
                        try {
                            listener.onRejected(result, scope);
                        } catch (Exception e){
                            Logger2.warnThrowable(Logger.LOG_TAG, e, "OnUserRejected callback has exception");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Only resolves the account and e-mail address; no service is bound until connectToService is
     * called.
     */
    public CertNotificationHelper(Context context, HostAuth host) {
        initialize(context, host);
    }

    /**
     * Notifications are cleared before unbind, because clearNotifications needs a bound
     * connection. The exemption manager is disconnected unless it already reports DISCONNECTED.
     */
    private void releaseResources(boolean clearNotifications) {
        if (serviceConnection != null) {
            if (clearNotifications) {
                clearNotifications();
            }
            serviceConnection.unbind();
        }

        if (exemptionManager != null && (CertificateExemptionManagerConnectionStatus.DISCONNECTED !=
                exemptionManager.getConnectionStatus())) {
            exemptionManager.disconnect();
        }
    }

    /**
     * Does nothing when the service is null or a notification already exists for the scope, so
     * repeated failures do not post duplicates. The highest warning severity selects the path: 3
     * always shows notification 50, 2 goes to promptUser, 1 is ignored, and any other value is
     * only logged.
     */
    private void handleSeverity(ICertNotificationService service, ValidationResult result, CertificateScope scope)
            throws RemoteException {
        if (service != null) {
            if (!service.hasNotification(scope.getApplicationScope())) {
                CertWarningSeverity sevLevelClass = new CertWarningSeverity(result.getCommonWarnings());
                int severityLevel = sevLevelClass.getHighestSeverity();
                Logger2.info(Logger.LOG_TAG, "Cert validation serverity is %d", severityLevel);
                if (3 == severityLevel) {
                    // Always prompt the user.
                    service.showNotification(50, emailAddress, result, scope);
                } else if (2 == severityLevel) {
                    promptUser(service, result, scope);
                } else if (1 == severityLevel) {
                    Logger2.info(Logger.LOG_TAG, "Ignore validation severity=%d", severityLevel);
                } else {
                    Logger2.warn(Logger.LOG_TAG, "Unable to handle cert warning with severity %d", severityLevel);
                }
            }
        }
    }

    /**
     * The host's certificateExemptionMode decides the behaviour. Mode 0 always shows a
     * notification. Mode 1 checks for a stored rejection first. Any other mode shows nothing.
     */
    private void promptUser(ICertNotificationService service, ValidationResult result, CertificateScope scope)
            throws RemoteException {
        if (service != null) {
            switch (hostAuth.certificateExemptionMode) {
                case 0:
                    service.showNotification(50,
                            emailAddress, result, scope);
                    break;
                case 1:
                    try {
                        CertificateScope certScope = buildScope();
                        CertificateExemptionManager manager = exemptionManager;
                        // If the manager is null or not CONNECTED, rejected stays false and the
                        // user is asked again.
                        boolean rejected = manager != null
                                && CertificateExemptionManagerConnectionStatus.CONNECTED == manager.getConnectionStatus()
                                && manager.exists(certScope, result);
                        Logger2.info(Logger.LOG_TAG, certScope + " exists: " + rejected);

                        if (rejected) {
                            // Already rejected: only show the notification.
                            service.showNotification(50,
                                    emailAddress, result, scope);
                        } else {
                            // This is the only path that hands responseListener to the service, so
                            // deliverResponse runs only for prompts started here.
                            service.notifyCertificate(emailAddress, result, scope, responseListener);
                        }
                    } catch (CertificateExemptionManagerException certFwEx) {
                        Logger2.warnThrowable(Logger.LOG_TAG, certFwEx, "Unable to tell if result was rejected");
                    }
                    break;
            }
        }
    }

    /**
    * Builds and returns a CertificateScope object based on the hostauth.
    *
    * @return a CertificateScope object
    */
    private CertificateScope buildScope() {
        return new CertificateScope(hostAuth.getPrimaryScope());
    }

    /**
    * Sends a notification to the user through the CertNotificationService.
    *
    * @param validationResult The validation result with the specified warnings.
    * @param scope The certificate scope.
    * @param notificationId The notification id for the generated notification.
    */
    private void sendNotification(ValidationResult validationResult, CertificateScope scope, int notificationId) {
        // When the connection is not bound, the notification is dropped with a warning; no rebind
        // is attempted, unlike handleUntrustedCertError.
        if (serviceConnection.isBound()) {
            try {
                ICertNotificationService service = serviceConnection.getService();
                service.showNotification(notificationId, emailAddress, validationResult, scope);
            } catch (Exception e) {
                Logger2.warnThrowable(Logger.LOG_TAG, e, "Error while sending cert notification");
            }
        } else {
            Logger2.warn(Logger.LOG_TAG, "CertNotification service disconnected");
        }
    }

    private void initialize(Context context, HostAuth host) {
        this.context = context;
        hostAuth = host;

        // The e-mail address is looked up once here and reused in every notification this helper
        // posts.
        final Account account = hostAuth.getAccount(context);

        // We either have a valid email address, or a string with empty length
        if ((account != null) && (account.emailAddress != null)) {
            emailAddress = account.emailAddress;
        } else {
            Logger2.error(Logger2.DEFAULT_TAG, "CertNotificationHelper: Couldn't get email address for account");
            emailAddress = "";
        }
    }

    /**
     * Skipped silently when the manager is absent or not CONNECTED, so exemptions stay stored
     * until a later success finds it connected.
     */
    private void removeExemption(CertificateScope scope) {
        if (exemptionManager != null &&
                CertificateExemptionManagerConnectionStatus.CONNECTED == exemptionManager.getConnectionStatus()) {
            try {
                exemptionManager.removeAll(scope);
            } catch (CertificateExemptionManagerException certFwEx) {
                Logger2.warnThrowable(Logger.LOG_TAG, certFwEx, "Unable to remove %s from cert exemption", hostAuth.getPrimaryScope());
            }
        }
    }

    /*
    * Sends a new notification for a CertNotificationService.
    * @param validationResult The validation result containing the common warnings.
    * @param scope The CertificateScope that is applicable to the warnings.
    */
    public void notifyCertificateWarning(ValidationResult validationResult, CertificateScope scope) throws RemoteException {
        // sendNotification catches every exception itself, so in the shown code this never throws
        // RemoteException.
        sendNotification(validationResult, scope, 50);
    }

    /**
    * Cleans up the resource occupied by this helper.
    */
    public void close() {
        releaseResources(true);
    }

    /**
     * Passing false unbinds and disconnects but leaves the notifications visible.
     */
    public void closeOptionally(boolean clearNotifications) {
        releaseResources(clearNotifications);
    }

    /**
     * Exemptions are removed for the host's primary scope, the same scope under which rejections
     * are stored in deliverResponse.
     */
    public void onConnectionSuccess() {
        CertificateScope scope = buildScope();

        // A successful connection removes any rejected cert exemptions.
        Logger2.info(Logger.LOG_TAG, "Connection was successful - removing rejected cert exemptions and notifications");
        removeExemption(scope);

        // Clear any pending notifications.
        clearNotifications();
    }

    /**
     * Returns true only when the service was unbound and a rebind has just been started; in that
     * case, nothing is shown for this error. Returns false when the error carries no validation
     * result, or after the severity handling ran.
     */
    public boolean handleUntrustedCertError(Exception e) {
        Logger2.info(Logger.LOG_TAG, "Handling untrusted cert error");
        String serverName = hostAuth.getPrimaryScope();

        ValidationResult result = BBTrustManagerUtil.getValidationResult(e);
        if (result == null) {
            Logger2.warn(Logger.LOG_TAG, "ValidationResult is null");
            return false;
        }

        // Built from the server name and the result, unlike buildScope, which uses the server name
        // alone; notifications are therefore keyed per result.
        CertificateScope scope = new CertificateScope(serverName, result);

        boolean serviceDisconnected = false;
        if (serviceConnection.isBound()) {
            try {
                ICertNotificationService service = serviceConnection.getService();
                handleSeverity(service, result, scope);
            } catch (RemoteException re) {
                Logger2.warnThrowable(Logger.LOG_TAG, re, "Error while sending cert notification");
            }
        } else {
            Logger2.info(Logger.LOG_TAG, "CertNotification service disconnected - restarting");
            serviceConnection.bind();
            serviceDisconnected = true;
        }

        return serviceDisconnected;
    }

    /**
     * Does nothing when there is no connection, it is unbound, or the service is null, so it can
     * be called at any point. Errors from the service are logged, not thrown.
     */
    public void clearNotifications() {
        if (serviceConnection != null && serviceConnection.isBound()) {
            String applicationId = hostAuth.getPrimaryScope();

            ICertNotificationService service = serviceConnection.getService();
            if (service != null) {
                try {
                    Logger2.info(Logger.LOG_TAG, "Remove all notifications for: %s", Logger2.sanitize(Logger.LOG_TAG,
                            applicationId));
                    service.clearNotification(applicationId);
                } catch (Exception e) {
                    Logger2.warnThrowable(Logger.LOG_TAG, e, "Unable to clear notifications");
                }
            }
        }
    }

    public void setListener(CertDecisionListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses an existing connection across calls, but each call starts a new thread that binds
     * again and replaces exemptionManager with a newly connected instance.
     */
    public void connectToService() {
        if (serviceConnection == null) {
            serviceConnection= new CertServiceConnection(context);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                serviceConnection.bind();

                exemptionManager = CertificateExemptionManagerFactory.getService(context);
                exemptionManager.connect();
            }
        }).start();

    }
}
