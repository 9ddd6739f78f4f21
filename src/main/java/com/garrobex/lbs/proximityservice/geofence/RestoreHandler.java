package com.garrobex.lbs.proximityservice.geofence;

import android.content.Intent;

/**
 * Takes on a restore request: registers the kept geofences again, outside any start id.
 */
class RestoreHandler {
    boolean handleRestore(GeofenceService service, Intent intent) {
        service.store.prepareRestore();
        new RestoreTask(service, service.store, -1).startRestore();
        return true;
    }
}
