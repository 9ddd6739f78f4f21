/*
 * Lists the error codes reported by place operations, each with a fixed integer id. Only that id
 * is written to a Parcel, and the CREATOR maps it back to a constant by linear search.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

public enum PlaceError implements Parcelable {

    NONE(0),
    CANCELED(1),
    INVALID_DATA(2),
    INVALID_SEARCH_REQUEST(3),
    ITEM_NOT_FOUND(4),
    NETWORK(5),
    SEARCH(6),
    STORAGE(7),
    UNSUPPORTED_OPERATION(8),
    SERVICE_UNAVAILABLE(9),
    GEOFENCE_INTERNAL_ERROR(10),
    GEOFENCE_LOCATION_SERVICES_DISABLED(11),
    GEOFENCE_TOO_MANY_GEOFENCES(12),
    DATABASE_LOCKED(13),
    WIFI_PROFILE_REMOVED(14),
    BLUETOOTH_PROFILE_REMOVED(15),
    WIFI_SERVICE_DISABLED(16),
    WIFI_SERVICE_RESTORED(17),
    BLUETOOTH_SERVICE_DISABLED(18),
    BLUETOOTH_SERVICE_RESTORED(19),
    ALL_RADIO_CONNECTIONS_DISABLED(20),
    ALL_RADIO_CONNECTIONS_RESTORED(21);

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the explicit id rather than ordinal(), so the wire value stays tied to the number
        // declared on each constant.
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<PlaceError> CREATOR
            = new Parcelable.Creator<PlaceError>() {
        @Override
        public PlaceError createFromParcel(final Parcel in) {
            // Unknown ids fall back to NONE without logging, so a reader cannot tell an
            // unrecognised code from no error.
            final int id = in.readInt();
            for (final PlaceError p : PlaceError.values()) {
                if (p.getId() == id) {
                    return p;
                }
            }
            return NONE;
        }

        @Override
        public PlaceError[] newArray(final int size) {
            return new PlaceError[size];
        }
    };

    private final int id;

    PlaceError(final int id) {
        this.id = id;
    }
}
