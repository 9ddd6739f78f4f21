/*
 * Adapts CertNotificationHelper's user decisions to a simple accept/reject callback. A trust
 * decision clears the host's notifications and then calls onAccept. A rejection posts a warning
 * notification and then calls onReject. The callback is never null, because a no-op stands in for
 * it.
 */
package app.ssl;

import android.os.RemoteException;

import app.common.Logger2;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

/*
* Helper for CertNotificationHelper event callbacks
*/
public class CertNotificationResponseHelper implements CertDecisionListener{

    // Helper object to do notifications
    private CertNotificationHelper certHelper = null;
    // Listener told about the user's decision
    protected ResponseListener listener = NoOpResponseListener.INSTANCE;

    public interface ResponseListener {
        void onAccept();
        void onReject();
    }

    /**
     * The helper is used only to clear notifications or post a warning; this constructor does not
     * register itself as its listener.
     */
    public CertNotificationResponseHelper(CertNotificationHelper certHelper) {
        this.certHelper = certHelper;
    }

    @Override
    public void onTrusted(ValidationResult result, CertificateScope scope) {
        // Clear the notification if any and handle the response.
        certHelper.clearNotifications();

        listener.onAccept();
    }

    @Override
    public void onRejected(ValidationResult result, CertificateScope scope) {
        try {
            certHelper.notifyCertificateWarning(result, scope);

            // Reached only if posting the warning does not throw.
            listener.onReject();
        } catch (RemoteException e) {
            Logger2.warnThrowable("CertNotificationResponseHelper", e, "Unable to post reject notification");
        }
    }

    /**
     * A null argument is replaced by the no-op instance, so onTrusted and onRejected never need a
     * null check.
     */
    public void setListener(final ResponseListener listener) {
        if (listener == null) {
            this.listener = NoOpResponseListener.INSTANCE;
        } else {
            this.listener = listener;
        }
    }

    private static class NoOpResponseListener implements ResponseListener {
        public static final ResponseListener INSTANCE = new NoOpResponseListener();

        @Override
        public void onAccept() {
            // no-op
        }

        @Override
        public void onReject() {
            // no-op
        }
    }
}
