package com.garrobex.lbs.proximityservice.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.garrobex.lbs.places.PlaceContentChange;
import com.garrobex.lbs.places.PlaceContentType;
import com.garrobex.lbs.places.ProximityContent;
import com.garrobex.lbs.places.VirtualPlaceType;

/**
 * The state of the radios: read from the system for airplane mode and Wi-Fi, kept in preferences
 * for the Bluetooth device (only its broadcasts tell which one is connected), so that it outlives
 * the service.
 */
public class ConnectionState {
    private static final String PREFS = "lbs_connection_state";
    private final Context context;

    public ConnectionState(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A Bluetooth radio that is off has no connected device left. */
    public void refresh() {
        if (!isBluetoothEnabled() && getBluetoothConnection().isConnected()) {
            setBluetoothStatus(BasicConnectionChange.ConnectionStatus.DISCONNECTED);
        }
    }

    /** Whether the change holds proximity content for a place of the given type. */
    public boolean containsPlaceType(PlaceContentChange change, VirtualPlaceType type) {
        for (ProximityContent content : change.<ProximityContent>getPlaces(PlaceContentType.PROXIMITY)) {
            if (content.getConnectionType() == type) {
                return true;
            }
        }
        return false;
    }

    public BasicConnectionChange getBluetoothConnection() {
        SharedPreferences prefs = prefs();
        return new BasicConnectionChange(
                BasicConnectionChange.ConnectionStatus.valueOf(prefs.getString("bt_status", "UNKNOWN")),
                prefs.getString("bt_name", null), prefs.getInt("bt_type", -1), prefs.getString("bt_address", ""));
    }

    public void setBluetoothStatus(BasicConnectionChange.ConnectionStatus status) {
        prefs().edit().putString("bt_status", status.name()).apply();
    }

    public void updateBluetoothDevice(BasicConnectionChange.ConnectionStatus status, String name, int deviceType, String address) {
        prefs().edit().putString("bt_status", status.name()).putString("bt_name", name)
                .putInt("bt_type", deviceType).putString("bt_address", address == null ? "" : address).apply();
    }

    /** The SSID of the joined Wi-Fi network or the address of the connected Bluetooth device; else "". */
    public String getConnectionId(VirtualPlaceType type) {
        if (type == VirtualPlaceType.WIFI) {
            WifiInfo info = isWifiConnected() ? wifi().getConnectionInfo() : null;
            return info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        } else if (type == VirtualPlaceType.BLUETOOTH) {
            BasicConnectionChange connection = getBluetoothConnection();
            return connection.isConnected() ? connection.address : "";
        }
        return "";
    }

    public boolean isWifiConnected() {
        WifiManager wifi = wifi();
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info != null && info.getNetworkId() != -1;
    }

    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = wifi();
        return wifi != null && wifi.isWifiEnabled();
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private WifiManager wifi() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
