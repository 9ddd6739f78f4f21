package com.garrobex.lbs.proximityservice.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;

/**
 * Turns a change of the Wi-Fi supplicant or Bluetooth link into proximity events: the connection
 * that was left gets EXIT, a newly joined one ENTER and DWELL. The last reported id of each type is
 * kept in preferences, so a repeated state reports nothing.
 */
public class StateChangeHandler {
    private static final String PREFS = "lbs_connection_reported";
    private final Context context;

    public StateChangeHandler(Context context) {
        this.context = context;
    }

    public void handleStateChange(VirtualPlaceType type) {
        String current = new ConnectionState(context).getConnectionId(type);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String reported = prefs.getString(type.name(), "");
        if (current.equals(reported)) {
            return;
        }
        prefs.edit().putString(type.name(), current).apply();
        PlaceEventDispatcher dispatcher = new PlaceEventDispatcher(context);
        if (!reported.isEmpty()) {
            dispatcher.dispatchEvent(ProximityEvent.EXIT, type, reported);
        }
        if (!current.isEmpty()) {
            dispatcher.dispatchEvent(ProximityEvent.ENTER, type, current);
            dispatcher.dispatchEvent(ProximityEvent.DWELL, type, current);
        }
    }
}
