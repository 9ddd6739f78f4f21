/*
 * Carries the places found for a search request along with the result state kept by
 * BaseSearchHandle. It parcels the base fields first and then a typed Place list, and reads them
 * back in the same order.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchHandle extends BaseSearchHandle implements Parcelable {

    private List<Place> places;

    /**
     * Error results start with an empty, mutable list, so addPlace can be called without a null
     * check.
     */
    public PlaceSearchHandle(final SearchRequest request, final PlaceError error) {
        super(request, error);
        places = new ArrayList<>();
    }

    /**
     * The given list is stored by reference, not copied: later addPlace calls change the caller's
     * list, and an unmodifiable list makes addPlace throw UnsupportedOperationException.
     */
    public PlaceSearchHandle(final SearchRequest request, final boolean completed, final List<Place> places) {
        super(request, completed);
        this.places = places;
    }

    /**
     * Package-private shorthand that marks the handle with INVALID_DATA and an empty list.
     */
    PlaceSearchHandle(final SearchRequest request) {
        this(request, PlaceError.INVALID_DATA);
    }

    /**
     * places is assigned here only through readFromParcel, which rebuilds it from the parcel.
     */
    private PlaceSearchHandle(final Parcel in) {
        super(in);
    }

    public List<Place> getPlaces() {
        return places;
    }

    void setPlaces(final List<Place> places) {
        this.places = places;
    }

    void addPlace(Place place) {
        places.add(place);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(places);
    }

    @Override
    public final void readFromParcel(final Parcel source) {
        super.readFromParcel(source);
        // A fresh list is created before reading, so the parcel's places never append to an
        // earlier list.
        places = new ArrayList<>();
        source.readTypedList(places, Place.CREATOR);
    }

    public static final Parcelable.Creator<PlaceSearchHandle> CREATOR
            = new Parcelable.Creator<PlaceSearchHandle>() {
        @Override
        public PlaceSearchHandle createFromParcel(final Parcel in) {
            return new PlaceSearchHandle(in);
        }

        @Override
        public PlaceSearchHandle[] newArray(final int size) {
            return new PlaceSearchHandle[size];
        }
    };

}
