package com.garrobex.lbs.proximityservice.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * A started, unbound service that keeps one ProximityNetworkCallback registered with
 * ConnectivityManager. The callback is static, so it outlives any single service instance.
 */
public class ProximityConnectivityMonitor extends Service {
    private static ProximityConnectivityMonitor instance;
    private static ProximityNetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private static final String TAG = "ProxConnService";

    public ProximityConnectivityMonitor() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (instance != null)
            instance.stopSelf();
        // getContext() reads from this field.
        instance = this;

        Log.i(TAG, "::onStart registering NetworkCallback");

        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first start registers a callback. A later start unregisters the old callback before
        // registering a fresh one, so only one is left registered.
        if (networkCallback == null) {
            try {
                networkCallback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, networkCallback);
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't register a new NetworkCallback: ", regExcpt);
            }
        } else {
            // Any exception from unregistering or registering is logged and swallowed. The service
            // still returns START_STICKY.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, networkCallback);
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't re-register an existing NetworkCallback: ", regExcpt);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent. The intent is not read here.
        return START_STICKY;
    }

    private void registerCallback() {
        if (networkCallback == null) {
            try {
                networkCallback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, networkCallback);
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't register a new NetworkCallback: ", regExcpt);
            }
        } else {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, networkCallback);
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't re-register an existing NetworkCallback: ", regExcpt);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "::onDestroy unregistering NetworkCallback");
        // Clearing the static field in finally means a later start always takes the
        // fresh-registration branch.
        if (networkCallback != null)
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Unable to unregister existingNetworkCallback");
            } finally {
                // The callback is no longer registered; a later start must register a fresh one.
                networkCallback = null;
            }
        super.onDestroy();
    }

    @Nullable
    public static Context getContext() {
        // Returns null until onStartCommand has run in this process.
        return (instance != null) ? instance.getApplicationContext() : null;
    }
}
