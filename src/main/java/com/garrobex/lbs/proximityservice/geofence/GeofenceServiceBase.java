package com.garrobex.lbs.proximityservice.geofence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started geofence service: each start is handed to the subclass with its id, and each id is
 * finished by stopCommand once its work is done; the service stops with the last one.
 */
public abstract class GeofenceServiceBase extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handleStartCommand(intent, flags, startId);
    }

    abstract int handleStartCommand(Intent intent, int flags, int id);

    /** Takes on a restore request outside the start commands; whether it was one. */
    abstract boolean handleRestoreIntent(Intent intent, int id);

    void stopCommand(int id) {
        stopSelfResult(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
