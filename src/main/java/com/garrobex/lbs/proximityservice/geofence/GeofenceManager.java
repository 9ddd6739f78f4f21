/*
 * Receives place content change, location mode change and boot broadcasts and turns each into a
 * startService call on GeofenceService with its own action. Before dispatching it drops null
 * intents and actions, returns when the platform check fails, and asks ConciergeManager to check
 * runtime permissions, passing a PendingIntent aimed at this receiver. For place content changes,
 * proximity places go through buildGeofencingRequests; the service starts only if some place has a
 * non-empty geofence id, and it receives the event and every proximity place rather than the built
 * requests. Location mode changes start a restore when location is usable, plus a notification in
 * every case; boot starts a location check only when location is off or restricted.
 */
package com.garrobex.lbs.proximityservice.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.common.FeatureSupport;
import com.garrobex.common.logging.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.lbs.places.Coordinates;
import com.garrobex.lbs.places.PlaceContentChange;
import com.garrobex.lbs.places.PlaceContentChangeEvent;
import com.garrobex.lbs.places.PlaceContentType;
import com.garrobex.lbs.places.ProximityContent;
import com.garrobex.lbs.places.ProximityEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the main entry point for all geofence manager business logic.
 * It filters the relevant geofence broadcast Intents and then starts
 * the @{@link GeofenceService} for all further processing.
 */

public class GeofenceManager extends BroadcastReceiver {

    /**
     * Extra key for the list of proximity places handed to GeofenceService.
     */
    public static final String REQUESTS_EXTRA_KEY = "PLACE_CONTENT_CHANGE_GEOFENCING_REQUESTS";
    /**
     * Extra key for the PlaceContentChangeEvent of the change.
     */
    public static final String TYPE_EXTRA_KEY = "PLACE_CONTENT_CHANGE_GEOFENCING_TYPE";
    /**
     * Passed to every Geofence; Play services reports a DWELL transition once the device has
     * stayed inside the region for this long, 5000 ms.
     */
    static final int LOITERING_DELAY_MS = 5000; // 5 seconds

    /**
     * Process received broadcast intents.
     *
     * @param context - A valid Android Context
     * @param intent  - The intent to be processed.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            Log.e("lbs.proximity.geofence", "Error: null intent received.");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            Log.e("lbs.proximity.geofence", "Error: null action received.");
            return;
        }


        // Only continue processing this intent when the platform check passes.
        if (!FeatureSupport.isSupported()) {
            return;
        }

        // Sets this class as the intent's explicit component so the PendingIntent addresses this
        // receiver; the received intent is changed in place.
        intent.setClass(context, getClass());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).isGranted()) {
            Logger.d("lbs.proximity.geofence", "GeofenceManager missing runtime permissions to handle %s", intent.getAction());
            return;
        }

        GeofenceUtils.logInfo(context, "Started with action " + action);
        // Actions are compared case-insensitively.
        if (action.equalsIgnoreCase(
                "com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE")) {
            Intent intentService = new Intent(context, GeofenceService.class);
            intentService.setAction("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE");
            PlaceContentChange pce = PlaceContentChange.fromIntent(intent);
            PlaceContentChangeEvent event = pce.getEvent();
            List<ProximityContent> geofencingRequests = pce.getPlaces(PlaceContentType.PROXIMITY);

            // A change with no proximity places starts nothing.
            if (geofencingRequests.size() > 0) {
                // Make sure there are concrete geofences to process.
                HashMap<GeofencingRequest, ProximityContent> requests =
                        buildGeofencingRequests(geofencingRequests);
                // The map is read only for its size: it is non-empty when at least one place has a
                // non-empty id. Example: three places, two with empty ids, give one entry, and the
                // service still receives all three places.
                if (requests.size() > 0) {
                    // The cast selects the Parcelable overload of putExtra, so the event type must
                    // implement Parcelable or this throws ClassCastException.
                    intentService.putExtra(TYPE_EXTRA_KEY,
                            (Parcelable) event);
                    intentService.putParcelableArrayListExtra(REQUESTS_EXTRA_KEY,
                            new ArrayList<>(geofencingRequests));
                    context.startService(intentService);
                }
            }
        } else if (action.equalsIgnoreCase("android.location.MODE_CHANGED")) {
            // Restore is requested only when location is both enabled and unrestricted.
            if (!GeofenceUtils.isLocationDisabled(context) && !GeofenceUtils.isLocationRestricted(context)) {
                Intent intentService = new Intent(context, GeofenceService.class);
                intentService.setAction("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_RESTORE");
                context.startService(intentService);
            }


            // The notification action is sent on every mode change, whatever the location state.
            Intent intentService = new Intent(context, GeofenceService.class);
            intentService.setAction("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_NOTIFICATION");
            context.startService(intentService);
        } else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // After reboot have the service check the location service
            if (GeofenceUtils.isLocationDisabled(context) || GeofenceUtils.isLocationRestricted(context)) {
                // With location enabled and unrestricted, boot starts nothing here.
                Intent intentService = new Intent(context, GeofenceService.class);
                intentService.setAction("com.garrobex.lbs.proximity.CHECK_LOCATIONSERVICE");
                context.startService(intentService);
            }

        } else {
            // Any other action that passed the checks is logged and dropped.
            GeofenceUtils.logWarning(context, "GeofenceManager.onReceive(): unknown intent, ignored");
        }
    }

    /**
     * Same condition and action as the boot branch of onReceive.
     */
    private static void checkLocationService(Context context) {
        // After reboot have the service check the location service
        if (GeofenceUtils.isLocationDisabled(context) || GeofenceUtils.isLocationRestricted(context)) {
            Intent intentService = new Intent(context, GeofenceService.class);
            intentService.setAction("com.garrobex.lbs.proximity.CHECK_LOCATIONSERVICE");
            context.startService(intentService);
        }
    }

    /**
     * Same two starts as the mode-change branch of onReceive: restore only when location is
     * usable, notification always.
     */
    private static void restoreAndNotify(Context context) {
        if (!GeofenceUtils.isLocationDisabled(context) && !GeofenceUtils.isLocationRestricted(context)) {
            Intent intentService = new Intent(context, GeofenceService.class);
            intentService.setAction("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_RESTORE");
            context.startService(intentService);
        }


        Intent intentService = new Intent(context, GeofenceService.class);
        intentService.setAction("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_NOTIFICATION");
        context.startService(intentService);
    }

    /**
     * Same place-change handling as onReceive, without the feature and permission checks.
     */
    private static void handlePlaceContentChange(Context context, Intent intent) {
        Intent intentService = new Intent(context, GeofenceService.class);
        intentService.setAction("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE");
        PlaceContentChange pce = PlaceContentChange.fromIntent(intent);
        PlaceContentChangeEvent event = pce.getEvent();
        List<ProximityContent> geofencingRequests = pce.getPlaces(PlaceContentType.PROXIMITY);

        if (geofencingRequests.size() > 0) {
            // Make sure there are concrete geofences to process.
            HashMap<GeofencingRequest, ProximityContent> requests = buildGeofencingRequests(geofencingRequests);
            if (requests.size() > 0) {
                intentService.putExtra(TYPE_EXTRA_KEY, (Parcelable) event);
                intentService.putParcelableArrayListExtra(REQUESTS_EXTRA_KEY, new ArrayList<>(geofencingRequests));
                context.startService(intentService);
            }
        }
    }

    /**
     * Like onReceive, this changes the caller's intent component before building the
     * PendingIntent.
     */
    private boolean hasRuntimePermissions(final Context context, final Intent intent) {
        intent.setClass(context, getClass());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        return ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).isGranted();
    }

    /**
     * Builds one single-geofence GeofencingRequest per place, keyed to the place it came from;
     * places whose id is null or empty are skipped, so an input list with none left gives an empty
     * map.
     */
    static HashMap<GeofencingRequest, ProximityContent> buildGeofencingRequests(List<ProximityContent> geofencingRequests) {
        HashMap<GeofencingRequest, ProximityContent> requests = new HashMap<GeofencingRequest, ProximityContent>();
        for( ProximityContent geofencingRequest : geofencingRequests) {
            String id = geofencingRequest.getGeofenceId();

            if (TextUtils.isEmpty(id)) {
                continue;
            }

            // The coordinates' fields are read directly, so each kept place needs non-null
            // coordinates.
            Coordinates coordinates = geofencingRequest.getGeofenceCoordinates();
            Geofence.Builder geofenceBuilder = new Geofence.Builder()
                    .setCircularRegion(coordinates.latitude, coordinates.longitude, geofencingRequest.getRadiusInMeters())
                    .setTransitionTypes(getTransitionType(geofencingRequest.getEvent()))
                    .setRequestId(id)
                    .setLoiteringDelay(LOITERING_DELAY_MS)
                    .setExpirationDuration(geofencingRequest.getExpiryTime());

            Geofence geofence = geofenceBuilder.build();
            // ENTER and DWELL initial triggers make a device already inside the circle get those
            // transitions right after the geofence is added, instead of waiting for a crossing.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofence(geofence)
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .build();
            requests.put(request, geofencingRequest);
        }
        return requests;
    }

    /**
     * ENTER, EXIT and DWELL map to the matching Geofence constant; any other value keeps the ENTER
     * default, and a null event throws NullPointerException from the switch.
     */
    private static int getTransitionType(ProximityEvent event) {
        int type = Geofence.GEOFENCE_TRANSITION_ENTER;
        switch (event) {
            case ENTER:
                type = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case EXIT:
                type = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            case DWELL:
                type = Geofence.GEOFENCE_TRANSITION_DWELL;
                break;
        }

        return type;
    }
}
