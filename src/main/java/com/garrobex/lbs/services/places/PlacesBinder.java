package com.garrobex.lbs.services.places;

import android.app.Service;
import android.os.Binder;

/**
 * The binder PlacesService hands to its bound clients; it holds the service it belongs to.
 */
public class PlacesBinder extends Binder {

    private final Service service;

    PlacesBinder(Service service) {
        this.service = service;
    }
}
