package com.garrobex.lbs.proximityservice.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.places.PlaceContent;
import com.garrobex.lbs.places.PlaceContentChange;
import com.garrobex.lbs.places.PlaceContentChangeEvent;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.proximityservice.connection.ProximityConnectivityMonitor;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the LBS clients heard: "event id" or "error id". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        IntentFilter filter = new IntentFilter(ClientNotifier.ACTION_PROXIMITY_EVENT);
        filter.addAction(ClientNotifier.ACTION_PROXIMITY_ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String what = intent.hasExtra(ClientNotifier.EXTRA_EVENT)
                        ? ProximityEvent.fromId(intent.getIntExtra(ClientNotifier.EXTRA_EVENT, 0)).name()
                        : String.valueOf(intent.getIntExtra(ClientNotifier.EXTRA_ERROR, 0));
                heard.add(what + " " + intent.getStringExtra(ClientNotifier.EXTRA_ID));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    private static PlaceContent geofence(String geofenceId) {
        PlaceContent content = new PlaceContent("proximity");
        content.putString("geofenceId", geofenceId);
        content.putInt("event", ProximityEvent.ENTER.getId());
        content.putFloat("radius", 150f);
        return content;
    }

    /** Place changes come in through the receivers the running connectivity monitor registers. */
    private Intent placeChange(PlaceContentChangeEvent event, PlaceContent... contents) {
        return new Intent("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE")
                .setDataAndType(null, "vnd.blackberry.places.content/proximity").setPackage(app.getPackageName())
                .putExtra(PlaceContentChange.EXTRA_EVENT, (Parcelable) event)
                .putParcelableArrayListExtra(PlaceContentChange.EXTRA_CONTENTS, new ArrayList<>(List.of(contents)));
    }

    private Intent startedService(Class<?> type, String action) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(type.getName())
                    && (action == null || action.equals(started.getAction()))) {
                return started;
            }
        }
        return null;
    }

    private void locationOff() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
    }

    @Test
    public void aPlaceChangeGoesToTheServiceWhichKeepsItWhileLocationIsOff() {
        locationOff();
        Robolectric.buildService(ProximityConnectivityMonitor.class).create();
        app.sendBroadcast(placeChange(PlaceContentChangeEvent.ADD, geofence("43.6532,-79.3832,1,150.0,0")));
        shadowOf(app.getMainLooper()).idle();
        Intent started = startedService(GeofenceService.class, "com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE");
        assertNotNull(started);
        assertEquals(1, started.getParcelableArrayListExtra(GeofenceManager.REQUESTS_EXTRA_KEY).size());

        ServiceController<GeofenceService> controller = Robolectric.buildService(GeofenceService.class, started).create().startCommand(0, 1);
        assertEquals(1, controller.get().store.getNumberOfGeofenceRequest());

        // the kept geofence cannot work: the user is told, and so are the clients
        controller.withIntent(new Intent("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_NOTIFICATION")).startCommand(0, 2);
        shadowOf(app.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(453));
        assertEquals(List.of(PlaceError.GEOFENCE_LOCATION_SERVICES_DISABLED.getId() + " null"), heard);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // deleting it while location is off leaves nothing kept, and the notice goes
        Intent delete = new Intent(started).putExtra(GeofenceManager.TYPE_EXTRA_KEY, (Parcelable) PlaceContentChangeEvent.DELETE);
        controller.withIntent(delete).startCommand(0, 3);
        controller.withIntent(new Intent("com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_NOTIFICATION")).startCommand(0, 4);
        assertEquals(0, controller.get().store.getNumberOfGeofenceRequest());
        assertNull(shadowOf(notifications).getNotification(453));
    }

    @Test
    public void aChangeWithoutGeofenceIdStartsNothing() {
        Robolectric.buildService(ProximityConnectivityMonitor.class).create();
        app.sendBroadcast(placeChange(PlaceContentChangeEvent.ADD, geofence("")));
        shadowOf(app.getMainLooper()).idle();
        assertNull(startedService(GeofenceService.class, "com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE"));
    }

    private static byte[] marshalled(Geofence geofence) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** A transition as the location service sends it to TransitionNotifier's pending intent. */
    private Intent transition(int transition, int errorCode, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(marshalled(new Geofence.Builder().setRequestId(id).setCircularRegion(43.65, -79.38, 150f)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build()));
        }
        return new Intent("com.garrobex.lbs.services.places.GEOFENCE_TRANSITION").setClass(app, TransitionNotifier.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("gms_error_code", errorCode);
    }

    private ServiceController<NotifierService> notifierFor(Intent transition) {
        app.sendBroadcast(transition);
        shadowOf(app.getMainLooper()).idle();
        Intent started = startedService(NotifierService.class, null);
        assertNotNull(started);
        ServiceController<NotifierService> controller = Robolectric.buildService(NotifierService.class, started).create().startCommand(0, 1);
        shadowOf(app.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void aTransitionReachesTheClientsAndTheNotifierStops() {
        ServiceController<NotifierService> controller = notifierFor(transition(Geofence.GEOFENCE_TRANSITION_ENTER, -1, "home", "work"));
        assertEquals(List.of("ENTER home", "ENTER work"), heard);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aLocationServiceErrorIsToldForEachGeofence() {
        ServiceController<NotifierService> controller = notifierFor(
                transition(Geofence.GEOFENCE_TRANSITION_EXIT, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES, "home"));
        assertEquals(List.of(PlaceError.GEOFENCE_TOO_MANY_GEOFENCES.getId() + " home"), heard);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void anErrorWithoutGeofencesIsToldToTheClients() {
        // as the location service sends it when location is turned off: an error code alone
        ServiceController<NotifierService> controller = notifierFor(new Intent("com.garrobex.lbs.services.places.GEOFENCE_TRANSITION")
                .setClass(app, TransitionNotifier.class).putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertEquals(List.of(PlaceError.GEOFENCE_LOCATION_SERVICES_DISABLED.getId() + " null"), heard);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void anIntentWithoutTransitionIsDropped() {
        app.sendBroadcast(transition(-1, -1, "home"));
        shadowOf(app.getMainLooper()).idle();
        assertNull(startedService(NotifierService.class, null));
    }
}
