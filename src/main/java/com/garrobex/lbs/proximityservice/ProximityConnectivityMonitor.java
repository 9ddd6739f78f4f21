/*
 * Keeps broadcast receivers registered for as long as the service lives: network connectivity,
 * radio state (airplane mode, Wi-Fi, Bluetooth), place content changes and, when geofencing is
 * supported, location mode changes. The service also acts as the connectivity listener, turning
 * Wi-Fi dwell and exit callbacks into place events that PlaceEventDispatcher sends on AsyncTask
 * background threads. A static field holds the single live instance. onCreate stops any earlier
 * instance before taking its place, and onDestroy unregisters everything and clears the field only
 * if it still points to this instance.
 */
package com.garrobex.lbs.proximityservice;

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
import android.os.AsyncTask;
import android.os.IBinder;

import com.garrobex.common.FeatureSupport;
import com.garrobex.common.connectivity.ConnectivityListener;
import com.garrobex.common.connectivity.ConnectivityReceiver;
import com.garrobex.common.utils.ServiceHelper;
import com.garrobex.common.utils.Logger2;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;
import com.garrobex.lbs.proximityservice.connection.PlaceEventDispatcher;
import com.garrobex.lbs.proximityservice.connection.RadioStateReceiver;
import com.garrobex.lbs.proximityservice.geofence.LocationModeReceiver;

/**
 * Service that keeps receivers registered for connectivity, radio state, location mode and place
 * content changes. The static instance points to the most recently created service until it is destroyed.
 */
public class ProximityConnectivityMonitor extends Service implements ConnectivityListener {
    private static ProximityConnectivityMonitor instance;
    private PlaceEventDispatcher eventDispatcher;
    private ConnectivityReceiver connectivityReceiver;
    private RadioStateReceiver radioStateReceiver;
    private LocationModeReceiver locationModeReceiver;

    /**
     * A filter with a data type matches only intents that carry that MIME type. If the type is
     * rejected, the fallback filter uses just the action and so matches every PLACE_CONTENT_CHANGE
     * broadcast, whatever its type.
     */
    private static IntentFilter createPlaceContentFilter() {
        try {
            return new IntentFilter("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE",
                    "vnd.blackberry.places.content/proximity");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Logger2.d("BBLbsApi", e, "MalformedMimeTypeException, adding IntentFilter for all PLACE_CONTENT_CHANGE broadasts");
        }
        return new IntentFilter("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE");
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, so that is caught and only
     * logged. Null receivers are skipped, such as locationModeReceiver when geofencing is
     * unsupported.
     */
    private void unregisterSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (RuntimeException e) {
                // Receiver was not registered
                Logger2.d("BBLbsApi", "Runtime Exception trying to unregister a receiver that was never registered.");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through being started.
        return null;
    }

    /**
     * Returns null when no service is alive, either before onCreate or after onDestroy has cleared
     * the field.
     */
    public static ProximityConnectivityMonitor getInstance() {
        if (instance == null) {
            return null;
        } else {
            return instance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHelper.init(this);
        // Only one instance is kept. The older one is told to stop, and the field is reassigned
        // right after, so the older instance's onDestroy fails the instance == this check and
        // leaves the new reference in place.
        if (ProximityConnectivityMonitor.instance != null) {
            ProximityConnectivityMonitor.instance.stopSelf();
        }

        ProximityConnectivityMonitor.instance = this;

        this.eventDispatcher = new PlaceEventDispatcher(this);
        this.connectivityReceiver = new ConnectivityReceiver(this, this);

        this.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Register radioStateReceiver
        radioStateReceiver = new RadioStateReceiver();

        IntentFilter placesIntentFilter = createPlaceContentFilter();
        // radioStateReceiver is registered twice with different filters. Both registrations
        // deliver to the same object, and a single unregisterReceiver call in onDestroy removes
        // all of its filters.
        this.registerReceiver(radioStateReceiver, placesIntentFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(radioStateReceiver, intentFilter);

        // When geofencing is unsupported, locationModeReceiver stays null.
        if (FeatureSupport.isGeofencingSupported()) {
            locationModeReceiver = new LocationModeReceiver();
            this.registerReceiver(locationModeReceiver, createPlaceContentFilter());
            this.registerReceiver(locationModeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceHelper.init(this);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterSafely(connectivityReceiver);
        unregisterSafely(radioStateReceiver);
        unregisterSafely(locationModeReceiver);

        if (ProximityConnectivityMonitor.instance == this) {
            ProximityConnectivityMonitor.instance = null;
        }

        super.onDestroy();
    }

    @Override
    public void onWifiDwell(int networkType, String ssid) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            if (ssid == null) {
                // retrieve SSID from WifiManager
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    ssid = wifiManager.getConnectionInfo().getSSID();
                }
            }
            DwellTask dwellTask = new DwellTask(ssid);
            dwellTask.execute(eventDispatcher);
        }
    }

    @Override
    public void onWifiExit(int networkType) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            ExitTask exitTask = new ExitTask();
            exitTask.execute(eventDispatcher);
        }
    }

    /**
     * Static, so the task holds no reference to the service. The dispatcher is passed through
     * execute, only its first element is used, and a null dispatcher makes the task do nothing.
     */
    static class DwellTask extends AsyncTask<PlaceEventDispatcher, Void, Void> {

        private String ssid;

        DwellTask(String ssid) {
            this.ssid = ssid;
        }

        @Override
        protected Void doInBackground(PlaceEventDispatcher... params) {
            return notifyDwell(params);
        }

        protected Void notifyDwell(PlaceEventDispatcher... dispatchers) {
            if (dispatchers[0] != null) {
                dispatchers[0].dispatchEvent(ProximityEvent.DWELL, VirtualPlaceType.WIFI, ssid);
            }
            return null;
        }
    }

    static class ExitTask extends AsyncTask<PlaceEventDispatcher, Void, Void> {

        /**
         * The private constructor limits creation to the enclosing service.
         */
        private ExitTask() {
        }

        @Override
        protected Void doInBackground(PlaceEventDispatcher... params) {
            return notifyExit(params);
        }

        protected Void notifyExit(PlaceEventDispatcher... dispatchers) {
            if (dispatchers[0] != null) {
                // An exit event carries an empty identifier rather than an SSID.
                dispatchers[0].dispatchEvent(ProximityEvent.EXIT, VirtualPlaceType.WIFI, "");
            }
            return null;
        }
    }

}
