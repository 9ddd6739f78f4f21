package com.garrobex.common.connectionpicker;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Connection helpers of the pickers.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * @return The SSID of the Wi-Fi network this device is connected to, the id Wi-Fi places are
     * stored under, or "" when there is none.
     */
    public static String getSelfId(Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())
                ? "" : info.getSSID();
    }
}
