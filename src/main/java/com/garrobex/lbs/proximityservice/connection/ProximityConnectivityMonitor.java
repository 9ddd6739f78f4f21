/*
 * A started service that, while running, registers a ConnectionManager for place content changes
 * and radio, Wi-Fi and Bluetooth state broadcasts, plus a GeofenceManager for place content and
 * location mode changes where geofencing is supported. Each start command makes the running object
 * the static instance, stopping any other one, and replaces the process-wide network callback with
 * a fresh one registered with the ConnectivityManager. onDestroy undoes the callback and receiver
 * registrations and clears the static instance, which getContext reads to hand out the application
 * context.
 */
package com.garrobex.lbs.proximityservice.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garrobex.common.FeatureSupport;
import com.garrobex.lbs.proximityservice.geofence.GeofenceManager;

public class ProximityConnectivityMonitor extends Service {
    /**
     * Set by onStartCommand and cleared by onDestroy only while it still points at the object
     * being destroyed.
     */
    private static ProximityConnectivityMonitor instance;
    /**
     * Static, so it outlives any one service object; null means no callback is currently
     * registered.
     */
    private static ProximityNetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private static final String TAG = "ProxConnService";
    private ConnectionManager radioStateReceiver;
    private GeofenceManager locationModeReceiver;

    public ProximityConnectivityMonitor() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so the service is only used through startService.
        return null;
    }


    /**
     * Narrows the filter to place content changes with the proximity MIME type; if that type is
     * rejected, every PLACE_CONTENT_CHANGE broadcast matches.
     */
    private static IntentFilter createPlaceContentFilter() {
        // The two-argument constructor throws MalformedMimeTypeException when the type string
        // cannot be parsed.
        try {
            return new IntentFilter("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE",
                    "vnd.blackberry.places.content/proximity");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.d(TAG, "MalformedMimeTypeException, adding IntentFilter for all PLACE_CONTENT_CHANGE broadcasts", e);
        }
        return new IntentFilter("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE");
    }

    /**
     * Radio state and location mode broadcasts are no longer delivered to manifest receivers, so
     * the connection and geofence managers are registered here while the monitor runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        radioStateReceiver = new ConnectionManager();
        // RECEIVER_EXPORTED lets broadcasts sent by other applications reach the receiver.
        registerReceiver(radioStateReceiver, createPlaceContentFilter(), RECEIVER_EXPORTED);
        // This second filter adds the same receiver again, so one unregisterReceiver call later
        // removes both registrations.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(radioStateReceiver, intentFilter, RECEIVER_EXPORTED);

        // When geofencing is unsupported, locationModeReceiver stays null and unregisterSafely
        // skips it on destroy.
        if (FeatureSupport.isGeofencingSupported()) {
            locationModeReceiver = new GeofenceManager();
            registerReceiver(locationModeReceiver, createPlaceContentFilter(), RECEIVER_EXPORTED);
            registerReceiver(locationModeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), RECEIVER_EXPORTED);
        }
    }

    /** A receiver that was never registered is logged and skipped. */
    private void unregisterSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // Context.unregisterReceiver throws IllegalArgumentException for an unknown
                // receiver, which the RuntimeException catch covers.
                unregisterReceiver(receiver);
            } catch (RuntimeException e) {
                Log.d(TAG, "Runtime Exception trying to unregister a receiver that was never registered.");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one object is tracked; a different one still held here is asked to stop before this
        // one takes its place.
        if (instance != null && instance != this)
            instance.stopSelf();
        instance = this;

        Log.i(TAG, "::onStart registering NetworkCallback");

        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // On the first start the static field is set only after registration succeeds, so a
        // failure leaves it null and the next start tries again.
        if (networkCallback == null) {
            try {
                ProximityNetworkCallback callback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, callback);
                networkCallback = callback;
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't register a new NetworkCallback: ", regExcpt);
            }
        } else {
            // On later starts the old callback is removed first; the field is nulled before
            // re-registering so a failed registration sends the next start down the fresh path. If
            // unregistering throws, the old callback stays in the field.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                ProximityNetworkCallback callback = new ProximityNetworkCallback();
                connectivityManager.registerNetworkCallback(ProximityNetworkCallback.networkRequest, callback);
                networkCallback = callback;
            } catch (Exception regExcpt) {
                Log.w(TAG, "Couldn't re-register an existing NetworkCallback: ", regExcpt);
            }
        }

        // START_STICKY asks the system to recreate the service after killing it; the restart calls
        // onStartCommand with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Same steps as onStartCommand, but the field is assigned before registering, so after a
     * failed call it holds the new callback. It needs connectivityManager, which only
     * onStartCommand sets; without it the call fails inside the try and is logged.
     */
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
        if (networkCallback != null)
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Unable to unregister existingNetworkCallback");
            } finally {
                // The callback is no longer registered; a later start must register a fresh one.
                networkCallback = null;
            }
        // Receivers are unregistered after the network callback, then the static instance is
        // cleared.
        unregisterSafely(radioStateReceiver);
        unregisterSafely(locationModeReceiver);
        // A newer object that replaced this one stays reachable through getContext.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Nullable
    public static Context getContext() {
        // Returns null until onStartCommand has run in this process, and again once it is destroyed.
        return (instance != null) ? instance.getApplicationContext() : null;
    }
}
