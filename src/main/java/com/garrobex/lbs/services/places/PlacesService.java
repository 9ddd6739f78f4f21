package com.garrobex.lbs.services.places;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands out the places binder to bound clients.
 */
public class PlacesService extends Service {
    /**
     * There is one binder per service instance, so every bound client shares the same
     * PlacesBinder.
     */
    private final PlacesBinder binder = new PlacesBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
