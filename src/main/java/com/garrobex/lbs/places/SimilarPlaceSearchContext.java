/*
 * A search context of type "similarPlace" that copies a place's coordinates, name and address
 * label into the extras under fixed keys. It travels through parcels by way of the base class, and
 * only the coordinates are read back.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;

/**
 * {@link SearchContext} used to search for locations similar to a specified {@link Place}.
 */
class SimilarPlaceSearchContext extends SearchContext {
    public static final Creator<SimilarPlaceSearchContext> CREATOR = new Creator<SimilarPlaceSearchContext>() {
        @Override
        public SimilarPlaceSearchContext[] newArray(int size) {
            return new SimilarPlaceSearchContext[size];
        }

        @Override
        public SimilarPlaceSearchContext createFromParcel(Parcel source) {
            return new SimilarPlaceSearchContext(source);
        }
    };

    SimilarPlaceSearchContext(Place place) {
        super("similarPlace");
        // Reads the place's location and address directly, so the place must have both.
        extras.putParcelable("coordinates", place.getLocation().getCoordinates());
        extras.putString("name", place.getName());
        extras.putString("addressLabel", place.getLocation().getAddress().getLabel());
    }

    private SimilarPlaceSearchContext(Parcel source) {
        super(source);
    }

    public Coordinates getCoordinates() {
        return extras.getParcelable("coordinates");
    }
}
