package com.garrobex.security.cr.svc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Map;

import certstatus.CertificateStatusService;

/**
 * Binds to a CertificateStatusService and tracks the binding in _connectionState. All state reads
 * and writes happen under this object's monitor. The service callbacks wake threads that wait on
 * that monitor.
 */
public class ProxyCRLServiceConnection implements ServiceConnection {

    private static final String LOG_TAG = "certmgr:certRevSvc:proxyCRLSvcConn";
 
    private CertificateStatusService _certStatusService;
    private final String _packageName;
    private final String _serviceName;
    private final Context _context;
    /**
     * Each wait is bounded to 5000 ms (5 s). A wait can end by timeout with the state unchanged,
     * so callers re-check the state afterwards.
     */
    private static final long MAX_CONNECTION_TIME = 5000; // msseconds
    private ConnectionState _connectionState;

    /**
     * No client should be allowed to do a disconnect or connect until a pending 
     * bind service call returns
     */
    private enum ConnectionState {
        /**
         * Set when bindService() succeeds and cleared by onServiceConnected(). Moves to CONNECTED
         * there, to DISCONNECTING in disconnect(), and to DISCONNECTED once disconnect() has
         * unbound or in onServiceDisconnected().
         */
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    public ProxyCRLServiceConnection(String packageName, String serviceName, Context context) {
        this._packageName = packageName;
        this._serviceName = serviceName;
        this._context = context;
        this._connectionState = ConnectionState.DISCONNECTED;
    }

    private void setCertificateStatusService(CertificateStatusService certStatusService) {
        this._certStatusService = certStatusService;
    }

    public void connect() {
        ConnectionState currentConnectionState = null;
      
        synchronized(this) {
            currentConnectionState = this._connectionState;
            if (currentConnectionState == ConnectionState.CONNECTING) {
                // A bind is already pending, so return without waiting for it.
                return;
            }
        
            /**
             * There is a disconnect in progress then wait
             */
            if (currentConnectionState == ConnectionState.DISCONNECTING) {
                try {
                    // wait() releases the monitor, so onServiceDisconnected can run and notify.
                    // currentConnectionState still holds the value read before the wait.
                    this.wait(MAX_CONNECTION_TIME);
                } catch (InterruptedException e) {
                   // InterruptedException can be ignored
                }
            }
        } 
        
        /**
         * Another thread could be testing the connection state.  After all if a call to connect is
         * asking for the connection, then eventually, there will likely be a call to getCertificateStatus
         * which allocates the connection.  testing a connection just to allocate it on the next call 
         * would seem pretty inefficient, since the call to bindService() is non blocking.  All that will 
         * happen with a call to bindService is a system call to get started.  eventaully, some receive
         * event will call this.onServiceConnected()
         */
        if (currentConnectionState == ConnectionState.CONNECTED) {
            // This check uses the snapshot taken before the lock was released. The authoritative
            // check is repeated in the next synchronized block.
            return;
        }

        
        /**
         * It is getting here, because that reading the connection states were not done synchronously, so I need to
         * be careful to work from the same netween threads ConnectionState value
         */
        synchronized (this) {
            // Re-read under the lock because another thread may have changed the state between the
            // two blocks. Only DISCONNECTED goes on to bind, so a DISCONNECTING state that
            // outlasts the wait returns here without binding.
            if (this._connectionState != ConnectionState.DISCONNECTED) {
                return; 
            }

            Intent serviceIntent = new Intent(CertificateStatusService.class.getName());
            serviceIntent.setComponent(new ComponentName(_packageName, _serviceName));
            // bindService() is asynchronous, so the state stays CONNECTING until
            // onServiceConnected runs. If it returns false, the state stays DISCONNECTED and a
            // later connect() can try again.
            if (this._context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                _connectionState = ConnectionState.CONNECTING;
            } else {
                Log.w(LOG_TAG, "connect() bindService" + " failed for packageName=" + _packageName + ", service=" + _serviceName);
            }       
        }
     
    }

    /**
     * Best effort attempt to disconnect
     */
    public synchronized void disconnect() {
        /**
         * If there is a connecion in progress than wait for connection to finish.  re-check the state
         * in case it blocked from the mutex being set, so it cannot enter a disconnected state from and
         * connect state.  The test for disconnecting will be ignored on the second state check in order
         * to allow the connection and a valid connection goes to the disconnect state.
         */
         
        if (this._connectionState ==  ConnectionState.CONNECTING) {
            try {
                // Waits at most 5 s for onServiceConnected. The monitor is released during the
                // wait so that callback can take it.
                this.wait(MAX_CONNECTION_TIME);
            } catch (InterruptedException e1) {
                 // InterruptedException can be ignored
            }
        }
     
        /**
         *  it is possible that it is being asked to disconnect, but the connection could be disconnecting already, but
         *  that will be a corner case and a wait would be pointless and would be forced if not recording the old state
         */
        try {
            // The state is set before unbinding. Any exception from unbindService is ignored, and
            // the state is left as DISCONNECTING.
            this._connectionState = ConnectionState.DISCONNECTING;
            this._context.unbindService(this);
            // No callback follows a deliberate unbind, so the state is reset here.
            this.setCertificateStatusService(null);
            this._connectionState = ConnectionState.DISCONNECTED;
            this.notifyAll();
        } catch (Exception e) {}
    }

    public synchronized Map<Integer,String> getCertificateStatus(String certSerialNum, String issuerName, String caPublicKey, List<String> uriList, PendingIntent pendingIntent) throws RemoteException {  
        Map<Integer,String> result = null;
        // This call may block for up to 5 s while a bind is pending. It yields null unless the
        // state is CONNECTED.
        CertificateStatusService certStatusService = getCertificateStatusService();
        
        if (certStatusService != null) {
            Log.d(LOG_TAG, "getCertificateStatus...");
            Log.d(LOG_TAG, "    serialNumber=" + certSerialNum);
            Log.d(LOG_TAG, "    issuerDN=" + issuerName);
            Log.d(LOG_TAG, "    issuerPk=" + caPublicKey);
            if (uriList != null) {
                for (int i = 0; i < uriList.size(); i++) {
                    Log.d(LOG_TAG, "    urlList[" + i + "]=" + uriList.get(i));
                }
            } else {
                Log.d(LOG_TAG, "    urlList=null");
            }
            
            // The remote call runs while holding this object's monitor. The connect and disconnect
            // callbacks and other callers block until it returns.
            result = certStatusService.requestCertificateStatus(certSerialNum, issuerName, caPublicKey, uriList, pendingIntent);
            for (Map.Entry<Integer, String> entry : result.entrySet()) 
            {
                Log.d(LOG_TAG, "    returnCode[" + entry.getKey() + "]=" + entry.getValue());
            }
        } else {
            Log.w(LOG_TAG, "getCertificateStatus skip processing, certStatusService is null");
        }

        // Null means no connected service was available, not an empty result.
        return result;
    }

    public synchronized CertificateStatusService getCertificateStatusService() {
        CertificateStatusService certStatusService = null;
    
        // Waits only once. If the state is still CONNECTING after 5 s, null is returned.
        if (this._connectionState == ConnectionState.CONNECTING) {
            try {
                this.wait(MAX_CONNECTION_TIME);
            } catch (InterruptedException e) {
                // InterruptedException can be ignored
            }
        }
        
        if (this._connectionState == ConnectionState.CONNECTED) {
            certStatusService = this._certStatusService;
        }

        return certStatusService;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized (this) {
            synchronized (this) {
                // The service reference and the CONNECTED state are set together under the monitor
                // before notifyAll, so woken waiters see both.
                this.setCertificateStatusService(CertificateStatusService.Stub.asInterface(binder));
                this._connectionState = ConnectionState.CONNECTED;
                // Wake up callers waiting for the connection to complete
                this.notifyAll();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        synchronized (this) {
            // Clearing the reference makes getCertificateStatusService return null until the next
            // connection.
            this.setCertificateStatusService(null);
            this._connectionState = ConnectionState.DISCONNECTED;
            // Wake up callers waiting for the disconnect to complete
            this.notifyAll();
        }
    }
}
