package com.garrobex.security.galsarel;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garrobex.security.dalroro.CertificateScope;

/**
 * The local (intra-app) service implementation for the <i>Certificate Notification Service</i>.
 *
 * This service allows the {@link CertificateActivity} to notify the service implementation
 * of the outcome of user interaction with the certificate being displayed within that activity.
 */
public class LocalCertNotificationService extends Service {

    public class LocalBinder extends Binder {
        public LocalCertNotificationService getService() {
            // Returns the live service instance. This works only for clients in the same process.
            return LocalCertNotificationService.this;
        }
    }

    /**
     * Notification service binder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Notification service implementation.
     */
    private CertNotificationServiceImpl notificationImpl = null;

    /**
     * Notify the service implementation of the user response to the certificate UI.
     *
     * @param scope The CertificateScope of the certificate for which exemption was requested
     * by the certificate user.
     * @param response Integer representing the outcome of the user interaction.  Values are:<ul>
     * <li>100: exemption added</li>
     * <li>101: exemption could not be added</li>
     * <li>300: cancelled by the user</li></ul>
     */
    protected void notifyScope(CertificateScope scope, int response) {
        // notificationImpl exists only between onCreate and onDestroy, so this must be called only
        // while a client is bound.
        notificationImpl.handleUserResponse(scope, response);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the implementation exists before any client can bind and call
        // notifyScope.
        notificationImpl = new CertNotificationServiceImpl(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationImpl = null;
    }
}
