package com.garrobex.lbs.proximityservice.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrobex.common.utils.Logger2;
import com.garrobex.lbs.places.PlaceError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The geofence manager's checks of the location settings, its log, and its calls to the location
 * service's geofencing client (made off the main thread; they wait for the answer).
 */
final class GeofenceUtils {
    private static final String TAG = "lbs.proximity.geofence";

    private GeofenceUtils() {
    }

    static void logInfo(Context context, String message) {
        Logger2.info(TAG, "%s", message);
    }

    static void logWarning(Context context, String message) {
        Logger2.warn(TAG, "%s", message);
    }

    static boolean isLocationDisabled(Context context) {
        return LocationServiceUtils.isLocationModeDisabled(context) || LocationServiceUtils.isLocationServiceDisabled(context);
    }

    /** Without fine location access the location service keeps no geofences for this program. */
    static boolean isLocationRestricted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /** Where the location service sends the transitions: TransitionNotifier. */
    static PendingIntent transitionIntent(Context context) {
        Intent intent = new Intent("com.garrobex.lbs.services.places.GEOFENCE_TRANSITION").setClass(context, TransitionNotifier.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Registers the request; the place error of a refusal, else NONE. */
    static PlaceError addGeofences(Context context, GeofencingRequest request) {
        try {
            Tasks.await(LocationServices.getGeofencingClient(context).addGeofences(request, transitionIntent(context)), 30, TimeUnit.SECONDS);
            return PlaceError.NONE;
        } catch (Exception e) {
            return toPlaceError(e);
        }
    }

    static PlaceError removeGeofences(Context context, List<String> requestIds) {
        try {
            Tasks.await(LocationServices.getGeofencingClient(context).removeGeofences(requestIds), 30, TimeUnit.SECONDS);
            return PlaceError.NONE;
        } catch (Exception e) {
            return toPlaceError(e);
        }
    }

    private static PlaceError toPlaceError(Exception e) {
        Logger2.error(TAG, e, "geofencing client failed");
        Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
        int code = cause instanceof ApiException ? ((ApiException) cause).getStatusCode() : -1;
        switch (code) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return PlaceError.GEOFENCE_LOCATION_SERVICES_DISABLED;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return PlaceError.GEOFENCE_TOO_MANY_GEOFENCES;
            default:
                return PlaceError.GEOFENCE_INTERNAL_ERROR;
        }
    }
}
