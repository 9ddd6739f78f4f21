package com.garrobex.lbs.proximityservice.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The geofences the service keeps, one a request id, with whether the location service has them
 * registered; they are registered again after location comes back.
 */
class GeofenceStore {
    private final SharedPreferences prefs;

    GeofenceStore(Context context) {
        prefs = context.getSharedPreferences("lbs_geofences", Context.MODE_PRIVATE);
    }

    void save(GeofencingRequest request, boolean registered) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Geofence geofence : request.getGeofences()) {
            editor.putString(geofence.getRequestId(), geofence.getLatitude() + "," + geofence.getLongitude() + ","
                    + geofence.getRadius() + "," + geofence.getTransitionTypes() + "," + geofence.getLoiteringDelay()
                    + "," + geofence.getExpirationTime() + "," + registered);
        }
        editor.apply();
    }

    void remove(GeofencingRequest request) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Geofence geofence : request.getGeofences()) {
            editor.remove(geofence.getRequestId());
        }
        editor.apply();
    }

    int getNumberOfGeofenceRequest() {
        return prefs.getAll().size();
    }

    /** Marks every kept geofence as not registered, so that the restore registers them all. */
    void prepareRestore() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String value = (String) entry.getValue();
            editor.putString(entry.getKey(), value.substring(0, value.lastIndexOf(',')) + ",false");
        }
        editor.apply();
    }

    /** The kept geofences not registered yet, each as a request of its own; expired ones are left out. */
    List<GeofencingRequest> getUnregistered() {
        List<GeofencingRequest> requests = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] f = ((String) entry.getValue()).split(",");
            long expiration = Long.parseLong(f[5]);
            long now = SystemClock.elapsedRealtime();
            if (Boolean.parseBoolean(f[6]) || (expiration >= 0 && expiration <= now)) {
                continue;
            }
            long duration = expiration < 0 ? Geofence.NEVER_EXPIRE : expiration - now;
            Geofence geofence = new Geofence.Builder().setRequestId(entry.getKey())
                    .setCircularRegion(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]))
                    .setTransitionTypes(Integer.parseInt(f[3])).setLoiteringDelay(Integer.parseInt(f[4]))
                    .setExpirationDuration(duration).build();
            requests.add(new GeofencingRequest.Builder().addGeofence(geofence)
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .build());
        }
        return requests;
    }
}
