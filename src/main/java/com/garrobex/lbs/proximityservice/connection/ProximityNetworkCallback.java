package com.garrobex.lbs.proximityservice.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;

/**
 * Reports joining a Wi-Fi network as a DWELL at its SSID and losing it as an EXIT (with an empty
 * id), through the running ProximityConnectivityMonitor's context.
 */
public class ProximityNetworkCallback extends ConnectivityManager.NetworkCallback {

    static final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

    @Override
    public void onAvailable(Network network) {
        Context context = ProximityConnectivityMonitor.getContext();
        if (context != null) {
            String ssid = new ConnectionState(context).getConnectionId(VirtualPlaceType.WIFI);
            new PlaceEventDispatcher(context).dispatchEvent(ProximityEvent.DWELL, VirtualPlaceType.WIFI, ssid);
        }
    }

    @Override
    public void onLost(Network network) {
        Context context = ProximityConnectivityMonitor.getContext();
        if (context != null) {
            new PlaceEventDispatcher(context).dispatchEvent(ProximityEvent.EXIT, VirtualPlaceType.WIFI, "");
        }
    }
}
