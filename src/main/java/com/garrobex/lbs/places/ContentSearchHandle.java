/*
 * Extends the base search handle with a list of place contents, so the results travel together
 * with the request, error and finished state. The parceled form is the base fields followed by the
 * typed content list.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A class containing a list of the place content according to the search criteria.
 */
public class ContentSearchHandle extends BaseSearchHandle implements Parcelable {

    private List<PlaceContent> contents;

    public ContentSearchHandle(final SearchRequest request, final PlaceError error) {
        super(request, error);
        contents = new ArrayList<PlaceContent>();
    }

    /**
     * Starts with PlaceError.INVALID_DATA and an empty list until package code replaces them.
     */
    ContentSearchHandle(final SearchRequest request) {
        this(request, PlaceError.INVALID_DATA);
    }

    /**
     * The call to super(in) runs the overridden readFromParcel, which fills contents; since
     * contents has no field initializer, that list is kept.
     */
    private ContentSearchHandle(Parcel in) {
        super(in);
    }

    /**
     * Returns the list of place contents according to the search criteria.
     * @return the list of place contents
     */
    public List<PlaceContent> getContents() {
        return contents;
    }

    void setContents(List<PlaceContent> contents) {
        this.contents = contents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(contents);
    }

    @Override
    public final void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // A new list is needed because, when reached from the constructor, contents is still null.
        contents = new ArrayList<PlaceContent>();
        in.readTypedList(contents, PlaceContent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ContentSearchHandle> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ContentSearchHandle(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ContentSearchHandle[size];
        }
    };
}
