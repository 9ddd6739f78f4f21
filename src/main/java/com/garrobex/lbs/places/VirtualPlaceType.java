package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

public enum VirtualPlaceType implements Parcelable {
    /**
     * The default setting for {@link VirtualPlaceType}.
     */
    NONE(0),
    /**
     * Indicates that the place is obtained from a blended source.
     */
    BLEND(1),
    /**
     * Indicates that the place is obtained from a Bluetooth®™ source.
     */
    BLUETOOTH(2),
    /**
     * Indicates that the place is obtained from a Wi-Fi® source.
     */
    WIFI(3);

    /**
     * Reads the int written by writeToParcel. An unknown id becomes NONE.
     */
    public static final Parcelable.Creator<VirtualPlaceType> CREATOR = new Parcelable.Creator<VirtualPlaceType>() {
        @Override
        public VirtualPlaceType[] newArray(int size) {
            return new VirtualPlaceType[size];
        }

        @Override
        public VirtualPlaceType createFromParcel(Parcel source) {
            return VirtualPlaceType.fromId(source.readInt());
        }
    };

    /**
     * Gets the ID value of this {@link VirtualPlaceType}.
     *
     * @return ID value that can be used to reference this {@link VirtualPlaceType}.
     */
    public int getId() {
        return id;
    }

    /**
     * Value written to parcels and stored in ReverseProximitySearchContext extras. It must stay
     * unique and unchanged so fromId returns the same constant.
     */
    private final int id;

    VirtualPlaceType(int id) {
        this.id = id;
    }

    /**
     * Gets the {@link VirtualPlaceType} that corresponds to the specified ID value.
     *
     * @param id ID value of the {@link VirtualPlaceType}.
     * @return The {@link VirtualPlaceType} that corresponds to the specified {@code id},
     * or {@link #NONE} if {@code id} has no known representation as a {@link VirtualPlaceType}.
     */
    public static VirtualPlaceType fromId(int id) {
        // Linear scan over the constants. Ids are unique, so the first match is returned.
        for (VirtualPlaceType connectionType : VirtualPlaceType.values()) {
            if (connectionType.getId() == id) {
                return connectionType;
            }
        }
        return NONE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
