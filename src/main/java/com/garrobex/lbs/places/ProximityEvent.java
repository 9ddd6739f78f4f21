package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates the type of proximity event that causes the triggering of reverse-proximity content.
 */
public enum ProximityEvent implements Parcelable {
    /**
     * The default setting for {@link ProximityEvent}. Usually means that no proximity is set.
     */
    NONE(0),
    /**
     * Indicates that the associated {@link ReverseProximitySearchContext} context is to be
     * resolved upon entering the associated geofence.
     */
    ENTER(1),
    /**
     * Indicates that the associated {@link ReverseProximitySearchContext} context is to be
     * resolved upon exiting the associated geofence.
     */
    EXIT(2),
    /**
     * Indicates that the associated {@link ReverseProximitySearchContext} context is to be
     * resolved upon dwelling within the associated geofence.
     */
    DWELL(3);

    /**
     * Reads the single int written by writeToParcel. An unknown id becomes NONE instead of
     * failing.
     */
    public static final Parcelable.Creator<ProximityEvent> CREATOR = new Parcelable.Creator<ProximityEvent>() {
        @Override
        public ProximityEvent[] newArray(int size) {
            return new ProximityEvent[size];
        }

        @Override
        public ProximityEvent createFromParcel(Parcel source) {
            return ProximityEvent.fromId(source.readInt());
        }
    };

    /**
     * Gets the {@link ProximityEvent} that corresponds to the specified ID value.
     *
     * @param id ID value of the {@link ProximityEvent}.
     * @return The {@link ProximityEvent} that corresponds to the specified {@code id},
     * or {@link #NONE} if {@code id} has no known representation as a {@link ProximityEvent}.
     */
    public static ProximityEvent fromId(int id) {
        // Linear scan over the constants. Ids are unique, so the first match is the only match.
        for (ProximityEvent proximityEvent : ProximityEvent.values()) {
            if (proximityEvent.getId() == id) {
                return proximityEvent;
            }
        }
        return NONE;
    }

    /**
     * Gets the ID value of this {@link ProximityEvent}.
     *
     * @return ID value that can be used to reference this {@link ProximityEvent}.
     */
    public int getId() {
        return id;
    }

    /**
     * Value written to parcels and to search-context Bundles. Changing a number breaks values that
     * were written before the change. Reordering the constants does not affect it.
     */
    private final int id;

    ProximityEvent(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }
}
