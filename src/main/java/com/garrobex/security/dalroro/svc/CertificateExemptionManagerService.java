/*
 * Gives apps the certificate exemption operations by binding to a service in another package and
 * forwarding each call over Binder. On every call the outer class asks a restriction client
 * whether exemptions are allowed. If they are not, it logs and returns a neutral result without
 * touching the binding. The inner RemoteServiceConnection owns the binding state, and its connect,
 * disconnect and status calls coordinate with the system's connection callbacks through wait and
 * notify on its own monitor. Callers are expected to call connect first. add, exists, remove and
 * removeAll then fetch the remote interface, which blocks up to 5 s while a bind is pending, and
 * turn ERROR codes or RemoteException into CertificateExemptionManagerException.
 */
package com.garrobex.security.dalroro.svc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

import security.restriction.RestrictionClient;

/**
 * Provides access to the certificate exemption service.
 */
public class CertificateExemptionManagerService implements CertificateExemptionManager {

    /**
     * Handles the binding to the remote service.
     */
    private class RemoteServiceConnection implements ServiceConnection {

        /**
         * Used only to bind and unbind; it is the same context the outer instance holds.
         */
        private final Context context;
        
        /**
         * Set only by onServiceConnected and cleared by onServiceDisconnected. getRemoteService
         * hands it out only while the status is CONNECTED, so a stale value after disconnect is
         * never returned.
         */
        private CertificateExemptionServiceInterface remoteService;
        
        /**
         * Read and written only under this object's monitor. onServiceConnected wakes the threads
         * that wait in connect, disconnect and getConnectionStatus.
         */
        private CertificateExemptionManagerConnectionStatus connectionStatus;

        /**
         * True from bindService until unbindService, whatever the status reports.
         */
        private boolean bound;

        private RemoteServiceConnection(Context context) {
            this.context = context;
            // A fresh connection starts in INITIAL, which connect handles the same way as
            // DISCONNECTED, while disconnect ignores it.
            this.connectionStatus = CertificateExemptionManagerConnectionStatus.INITIAL;
        }
        
        /**
         * Does nothing while a bind is pending or live. If bindService returns false, the status
         * stays CONNECTING until getConnectionStatus times it out as CONNECTION_FAILED. A later
         * call can then bind again.
         */
        public synchronized void connect() {
            // A pending disconnection is waited for, up to 5 seconds, before binding again.
            Log.d(LOG_TAG, "connecting to remote service");
            // Example: a second connect made while the first bind is still CONNECTING returns at
            // once, so one pending bind does not trigger a second bindService call.
            switch(connectionStatus) {
            case CONNECTING:
            case CONNECTED:
                return;
            case DISCONNECTING:
                try {
                    // The timed wait gives up this object's monitor, and binding goes ahead after
                    // it whether or not the status changed.
                    wait(5000);
                }
                catch(InterruptedException ex) {}
                break;
            case INITIAL:
            case CONNECTION_FAILED:
            case DISCONNECTED:
                break;
            default:
                return;
            }
            Intent intent = new Intent();
            // An explicit component, so the bind targets that one service class in that package
            // rather than any matching intent filter.
            intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.security.dalroro.svc.CertificateExemptionService"));
            // The status becomes "CONNECTED" in onServiceConnected.
            connectionStatus = CertificateExemptionManagerConnectionStatus.CONNECTING;
            // serviceConnection is the outer field holding this very object, so the system
            // delivers the connect and disconnect callbacks back here; BIND_AUTO_CREATE starts the
            // service if it is not running.
            boolean success = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set even when bindService fails, so a later disconnect from CONNECTION_FAILED still
            // reaches unbindService.
            bound = true;
            if (!success) {
                Log.e(LOG_TAG, "bindService returned false, connection not made");
            }
        }

        /**
         * Unbinds from CONNECTING or CONNECTED, and from CONNECTION_FAILED or DISCONNECTED while a
         * binding is still registered. Every other case returns without calling unbindService.
         */
        public synchronized void disconnect() {
            // A pending connection is waited for, up to 5 seconds, before unbinding.
            Log.d(LOG_TAG, "disconnecting from remote service");
            // Example: after onServiceDisconnected the status is DISCONNECTED but bound is still
            // true, so disconnect still unbinds; a second disconnect then finds bound false and
            // returns.
            switch(connectionStatus) {
            case CONNECTING:
                try {
                    wait(5000);
                }
                catch(InterruptedException ex) {}
                // After the wait, unbinding proceeds whatever the status became, even if it is
                // still CONNECTING.
                break;
            case CONNECTED:
                break;
            case CONNECTION_FAILED:
            case DISCONNECTED:
                if (bound) {
                    break;
                }
                return;
            default:
                return;
            }
            // Status and bound are reset here directly rather than through a callback, so
            // getRemoteService returns null until a new bind connects.
            connectionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;
            bound = false;
            context.unbindService(serviceConnection);
        }

        /**
         * wait releases only this object's monitor, so onServiceConnected can run and notify even
         * while an outer synchronized method is blocked here.
         */
        public synchronized CertificateExemptionManagerConnectionStatus getConnectionStatus() {
            if (connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTING) {
                try {
                    // wait for a total of 5 seconds
                    wait(5000);
                }
                catch(InterruptedException ex) {}
            }
            // Example: a bind that gets no callback within the 5 s wait, or whose waiting thread
            // is interrupted, is marked CONNECTION_FAILED; the wait is a single timed call, not a
            // loop, so an early wakeup that leaves the status unchanged has the same effect.
            if (connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTING) {
                // Still hasn't changed, assume failure
                connectionStatus = CertificateExemptionManagerConnectionStatus.CONNECTION_FAILED;
            }
            return connectionStatus;
        }

        /**
         * Returns null unless connected, and may block for up to 5 s through getConnectionStatus.
         */
        public synchronized CertificateExemptionServiceInterface getRemoteService() {
            if (getConnectionStatus() == CertificateExemptionManagerConnectionStatus.CONNECTED) {
                return remoteService;
            }
            else {
                return null;
            }
        }

        // Implementation of the ServiceConnection interface.

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(LOG_TAG, "remote service now available");
            // asInterface returns the Stub itself when the binder lives in this process and a
            // Proxy otherwise, so later calls are either direct or parceled.
            remoteService = CertificateExemptionServiceInterface.Stub.asInterface(binder);
            this.connectionStatus = CertificateExemptionManagerConnectionStatus.CONNECTED;
            // Wakes a thread waiting in connect, disconnect or getConnectionStatus so it sees
            // CONNECTED before its 5 s wait runs out.
            notify();
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "remote service no longer available");
            // bound is not cleared here, so the binding stays registered; only disconnect calls
            // unbindService.
            this.remoteService = null;
            connectionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;
        }

    }

    private static final String LOG_TAG = "certmgr:dalroRo:CertificateExemptionManagerService";
    
    private final RemoteServiceConnection serviceConnection;
    
    private Context context;
    
    /**
     * Obtained lazily by isServiceEnabled and kept once it is non-null.
     */
    private RestrictionClient restrictionManager;

    /**
     * Create a new instance.
     *
     * @param context The context to associate with the call.
     */
    public CertificateExemptionManagerService(Context context) {
        this.context = context;
        this.serviceConnection = new RemoteServiceConnection(context);
    }

    /**
     * If getInstance throws, the field stays null and the next call tries again; until then the
     * service counts as disabled. Once a client is held, each call asks it afresh, so a change in
     * the restriction takes effect on the next public call.
     */
    private boolean isServiceEnabled() {
        if(null == this.restrictionManager){
            try {
                this.restrictionManager = RestrictionClient.getInstance(this.context);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to get Restriction service");
                return false;
            }
        }
        return this.restrictionManager != null ? this.restrictionManager.isCertExemptionAllowed() : false;
    }

    @Override
    public synchronized void add(CertificateScope scope, ValidationResult certPath) throws CertificateExemptionManagerException {
        // Arguments are checked before the restriction, so null input throws
        // IllegalArgumentException even when exemptions are disabled.
        if (scope == null || certPath == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            // When disabled, the add is dropped with only a log entry, and the caller gets no
            // exception.
            return;
        }
        // Blocks up to 5 s if a bind is pending, and is null when not connected, including before
        // any connect.
        final CertificateExemptionServiceInterface service = this.serviceConnection.getRemoteService();
        if (service != null) {
            try {
                CertificateExemptionServiceReturnValue retValue = service.add(scope, certPath);
                // Only ERROR counts as failure here; any other code is taken as success.
                if (retValue.getCode() == CertificateExemptionServiceInterface.ERROR) {
                    throw new CertificateExemptionManagerException(retValue.getMessage());
                }
            }
            catch(RemoteException ex) {
                throw new CertificateExemptionManagerException("Failed to access remote service", ex);
            }
        }
        else {
            throw new CertificateExemptionManagerException("Service unavailable");
        }        
    }

    @Override
    public synchronized void connect()  {
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            return;
        }
        this.serviceConnection.connect();
    }

    @Override
    public synchronized void disconnect()  {
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            return;
        }
        this.serviceConnection.disconnect();
    }

    @Override
    public synchronized boolean exists(CertificateScope scope, ValidationResult certPath) throws CertificateExemptionManagerException {
        if (scope == null || certPath == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled, exists() will only return false");
            return false;
        }
        final CertificateExemptionServiceInterface service = this.serviceConnection.getRemoteService();
        if (service != null) {
            try {
                final CertificateExemptionServiceReturnValue retValue = service.exists(scope, certPath);
                // Unlike add, remove and removeAll, exists requires exactly OK, so any other code
                // also throws.
                if (retValue.getCode() != CertificateExemptionServiceInterface.OK) {
                    throw new CertificateExemptionManagerException(retValue.getMessage());
                }
                // The binder encodes the answer as 1 or 0, so any nonzero value means the
                // exemption is present.
                return retValue.getValue() != 0;
            }
            catch(RemoteException ex) {
                throw new CertificateExemptionManagerException("Failed to access remote service", ex);
            }
        }
        else {
            throw new CertificateExemptionManagerException("Service unavailable");
        }
    }

    @Override
    public synchronized CertificateExemptionManagerConnectionStatus getConnectionStatus()  {
        // Return the status of the service connection.
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            // A disabled service reports CONNECTION_FAILED without consulting the binding, even if
            // one is registered.
            return CertificateExemptionManagerConnectionStatus.CONNECTION_FAILED;
        }
        return this.serviceConnection.getConnectionStatus();
    }

    @Override
    public synchronized void remove(CertificateScope scope, ValidationResult certPath) throws CertificateExemptionManagerException {
        if (scope == null || certPath == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            return;
        }
        final CertificateExemptionServiceInterface service = this.serviceConnection.getRemoteService();
        if (service != null) {
            try {
                CertificateExemptionServiceReturnValue retValue = service.remove(scope, certPath);
                if (retValue.getCode() == CertificateExemptionServiceInterface.ERROR) {
                    throw new CertificateExemptionManagerException(retValue.getMessage());
                }
            }
            catch(RemoteException ex) {
                throw new CertificateExemptionManagerException("Failed to access remote service", ex);
            }
        }
        else {
            throw new CertificateExemptionManagerException("Service unavailable");
        }        
    }

    @Override
    public synchronized void removeAll(CertificateScope scope) throws CertificateExemptionManagerException {
        if (scope == null ) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }
        if(!isServiceEnabled()){
            Log.e(LOG_TAG, "Certificate Exemption Service is not enabled");
            return;
        }
        final CertificateExemptionServiceInterface service = this.serviceConnection.getRemoteService();
        if (service != null) {
            try {
                CertificateExemptionServiceReturnValue retValue = service.removeAll(scope);
                if (retValue.getCode() == CertificateExemptionServiceInterface.ERROR) {
                    throw new CertificateExemptionManagerException(retValue.getMessage());
                }
            }
            catch(RemoteException ex) {
                throw new CertificateExemptionManagerException("Failed to access remote service", ex);
            }
        }
        else {
            throw new CertificateExemptionManagerException("Service unavailable");
        }        
    }
    
}
