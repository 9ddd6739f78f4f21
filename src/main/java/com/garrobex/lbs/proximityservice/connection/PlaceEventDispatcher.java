package com.garrobex.lbs.proximityservice.connection;

import android.content.Context;

import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;

/**
 * Hands the proximity events and radio errors of the Wi-Fi and Bluetooth connections to the LBS
 * clients.
 */
public class PlaceEventDispatcher {
    private final Context context;

    public PlaceEventDispatcher(Context context) {
        this.context = context;
    }

    public void dispatchEvent(ProximityEvent event, VirtualPlaceType type, String connectionId) {
        new ClientNotifier(context).notifyEvent(event, type, connectionId, null);
    }

    public void dispatchError(PlaceError error, VirtualPlaceType type) {
        new ClientNotifier(context).notifyError(error, type, null);
    }
}
