package com.garrobex.lbs.proximityservice.geofence;

import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.places.PlaceError;
import com.google.android.gms.location.GeofencingRequest;

/**
 * Registers the kept geofences that are not registered with the location service, on a thread of
 * its own; the clients hear of each one refused. Finishes its start id at the end.
 */
class RestoreTask {
    private final GeofenceService service;
    private final GeofenceStore store;
    private final int id;

    RestoreTask(GeofenceService service, GeofenceStore store, int id) {
        this.service = service;
        this.store = store;
        this.id = id;
    }

    void startRestore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                restore();
            }
        }, "GeofenceRestore").start();
    }

    void restore() {
        try {
            for (GeofencingRequest request : store.getUnregistered()) {
                PlaceError error = GeofenceUtils.addGeofences(service, request);
                if (error == PlaceError.NONE) {
                    store.save(request, true);
                } else {
                    new ClientNotifier(service).notifyError(error, request.getGeofences().get(0).getRequestId(), null);
                }
            }
        } finally {
            service.stopCommand(id);
        }
    }
}
