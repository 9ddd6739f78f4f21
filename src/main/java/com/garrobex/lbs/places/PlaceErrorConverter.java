package com.garrobex.lbs.places;

/**
 * Turns a place error into the error code that triggered intents deliver to their subscribers
 * (the ERROR_ and NOTIFICATION_ codes of TriggeredIntentConstants).
 */
public final class PlaceErrorConverter {

    private PlaceErrorConverter() {
    }

    public static int convert(PlaceError error) {
        if (error == null) {
            return 0;
        }
        switch (error) {
            case NONE:
                return 0;
            case INVALID_DATA:
            case INVALID_SEARCH_REQUEST:
                return 1;
            case ITEM_NOT_FOUND:
                return 2;
            case GEOFENCE_LOCATION_SERVICES_DISABLED:
                return 51;
            case WIFI_PROFILE_REMOVED:
                return 52;
            case BLUETOOTH_PROFILE_REMOVED:
                return 53;
            case WIFI_SERVICE_DISABLED:
                return 54;
            case WIFI_SERVICE_RESTORED:
                return 55;
            case BLUETOOTH_SERVICE_DISABLED:
                return 56;
            case BLUETOOTH_SERVICE_RESTORED:
                return 57;
            case ALL_RADIO_CONNECTIONS_DISABLED:
                return 58;
            case ALL_RADIO_CONNECTIONS_RESTORED:
                return 59;
            default:
                return 3;
        }
    }
}
