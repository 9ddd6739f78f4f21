/*
 * Bound service whose only job is to give the Android account framework the binder of a
 * DavAuthenticator. The framework calls onCreate before onBind, so the authenticator built in
 * onCreate already exists when onBind returns its binder; onDestroy only logs.
 */
package dav.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.common.AppLogger;

/**
 * DavAuthService is the service that provides the android framework interface
 * to the DavAuthenticator class.
 */
public class DavAuthService extends Service {
    private static final String TAG = "AuthenticationService";
    private DavAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent %s", intent);
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        AppLogger.debug(TAG, "DAV Authentication Service started.");
        authenticator = new DavAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "DAV AuthenticationService stopped.");
    }
}
