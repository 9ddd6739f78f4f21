/*
 * Lists the kinds of component an intent can target, each with a fixed int id. Only that id is
 * written to a parcel, and reading maps it back through fromId.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

public enum IntentType implements Parcelable {

    /**
     * Null object.
     */
    NONE(0),

    /**
     * An intent that targets an activity.
     */
    ACTIVITY(1),

    /**
     * An intent that targets broadcast receivers.
     */
    BROADCAST_RECEIVER(2),

    /**
     * An intent that targets a service.
     */
    SERVICE(3);

    private final int id;

    /**
     * Scans every constant for a matching id; an unknown id such as 7 returns NONE instead of
     * throwing.
     */
    public static IntentType fromId(final int id) {
        for (IntentType intentType : IntentType.values()) {
            if (intentType.getId() == id) {
                return intentType;
            }
        }
        return NONE;
    }

    public int getId() {
        return id;
    }

    private IntentType(final int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, so renumbering a constant changes how earlier parcels decode.
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<IntentType> CREATOR = new Parcelable.Creator() {
        @Override
        public IntentType createFromParcel(Parcel in) {
            return IntentType.fromId(in.readInt());
        }

        @Override
        public IntentType[] newArray(int size) {
            return new IntentType[size];
        }
    };
}
