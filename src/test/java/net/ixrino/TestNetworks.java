package net.ixrino;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Test helper: does what the system does when a validated Wi-Fi network comes up, for the
 * network requests the program's ConnectivityMonitor made (Robolectric never answers them).
 */
public final class TestNetworks {

    private TestNetworks() {
    }

    public static void wifiUp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        ConnectivityMonitor.TransportCallback wifi = ConnectivityMonitor.getInstance(context).wifiCallback;
        wifi.onAvailable(network);
        wifi.onCapabilitiesChanged(network, capabilities);
    }
}
