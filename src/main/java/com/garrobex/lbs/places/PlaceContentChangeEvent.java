/*
 * Enumerates the kinds of change a place content can undergo, each with a fixed integer id. Only
 * that id crosses a Parcel, so the ids must stay the same on both sides.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public enum PlaceContentChangeEvent implements Parcelable {

    NONE(0),
    ADD(1),
    UPDATE(2),
    DELETE(3);

    /**
     * Scans values() in order; an unknown id, such as 7, is logged under the BBLbsApi tag and
     * mapped to NONE rather than throwing.
     */
    public static PlaceContentChangeEvent fromId(final int id) {
        for (final PlaceContentChangeEvent so : PlaceContentChangeEvent.values()) {
            if (so.getId() == id) {
                return so;
            }
        }

        Log.e("BBLbsApi", "Invalid change event " + id);
        return NONE;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
    }

    private final int id;

    PlaceContentChangeEvent(final int id) {
        this.id = id;
    }

    public static final Parcelable.Creator<PlaceContentChangeEvent> CREATOR
            = new Parcelable.Creator<PlaceContentChangeEvent>() {
        @Override
        public PlaceContentChangeEvent createFromParcel(final Parcel in) {
            // Reads back the int written by writeToParcel and resolves it through fromId, so
            // unknown values also become NONE.
            return PlaceContentChangeEvent.fromId(in.readInt());
        }

        @Override
        public PlaceContentChangeEvent[] newArray(final int size) {
            return new PlaceContentChangeEvent[size];
        }
    };

}
