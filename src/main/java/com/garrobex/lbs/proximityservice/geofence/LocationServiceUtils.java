package com.garrobex.lbs.proximityservice.geofence;

import android.content.Context;
import android.location.LocationManager;

import com.garrobex.alert.AlertMessage;

/**
 * The state of the device's location: the location mode as a whole, and the location service
 * (the network and GPS providers that geofencing runs on).
 */
final class LocationServiceUtils {
    private LocationServiceUtils() {
    }

    static boolean isLocationModeDisabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager == null || !manager.isLocationEnabled();
    }

    static boolean isLocationServiceDisabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager == null || !(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    static void showAlert(Context context, AlertMessage.AlertMode mode, String message) {
        new AlertMessage.Builder().setMode(mode).setSource(AlertMessage.AlertSource.SNOOZE_CONNECTIVITY_REQUIRED)
                .setMessage(message).build().show(context);
    }
}
