package com.garrobex.lbs.proximityservice.geofence;

import android.os.AsyncTask;

import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.places.PlaceContentChangeEvent;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityContent;
import com.google.android.gms.location.GeofencingRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Applies a place content change to the location service while location is on: deleted
 * geofences are removed, added and updated ones registered, and the store follows; a refused
 * geofence is kept unregistered and its client hears the error. Finishes its start id at the end.
 */
class PlaceContentChangeTask extends AsyncTask<Void, Void, Void> {
    private final GeofenceService service;
    private final GeofenceStore store;
    private final int id;
    private final PlaceContentChangeEvent event;
    private final Map<GeofencingRequest, ProximityContent> requests;

    PlaceContentChangeTask(GeofenceService service, GeofenceStore store, int id, PlaceContentChangeEvent event,
                           Map<GeofencingRequest, ProximityContent> requests) {
        this.service = service;
        this.store = store;
        this.id = id;
        this.event = event;
        this.requests = requests;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Map.Entry<GeofencingRequest, ProximityContent> entry : requests.entrySet()) {
            GeofencingRequest request = entry.getKey();
            String geofenceId = entry.getValue().getGeofenceId();
            PlaceError error = PlaceError.NONE;
            if (event == PlaceContentChangeEvent.DELETE) {
                error = GeofenceUtils.removeGeofences(service, Collections.singletonList(geofenceId));
                store.remove(request);
            } else if (event == PlaceContentChangeEvent.ADD || event == PlaceContentChangeEvent.UPDATE) {
                error = GeofenceUtils.addGeofences(service, request);
                store.save(request, error == PlaceError.NONE);
            }
            if (error != PlaceError.NONE) {
                new ClientNotifier(service).notifyError(error, geofenceId, null);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        service.stopCommand(id);
    }
}
