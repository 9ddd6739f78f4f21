/*
 * Carries the state of one search: the request it answers, an error that starts as
 * PlaceError.NONE, and a finished flag that starts false. Package code updates the flag and error
 * as the search proceeds, and callers read them through the public getters.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseSearchHandle implements Parcelable {

    private PlaceError error = PlaceError.NONE;
    private boolean finished = false;
    private SearchRequest request;

    /**
     * Leaves finished false, so a handle created with an error is not marked finished.
     */
    BaseSearchHandle(final SearchRequest request, final PlaceError error) {
        this.error = error;
        this.request = request;
    }

    BaseSearchHandle(final SearchRequest request, boolean finished) {
        this.request = request;
        this.finished = finished;
    }

    /**
     * Delegates to readFromParcel, which a subclass may override to read its own extra fields.
     */
    BaseSearchHandle(Parcel in) {
        this.readFromParcel(in);
    }

    public boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    public PlaceError getError() {
        return error;
    }

    public SearchRequest getRequest() {
        return request;
    }

    void setError(PlaceError error) {
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(error, flags);
        dest.writeByte((byte)(finished ? 1 : 0));
        dest.writeParcelable(request, flags);
    }

    /**
     * Must read in the same order writeToParcel writes: error, then the finished byte, then
     * request.
     */
    public void readFromParcel(Parcel in) {
        error = in.readParcelable(PlaceError.class.getClassLoader());
        finished = in.readByte() != 0;
        request = in.readParcelable(SearchRequest.class.getClassLoader());
    }

    public static final Parcelable.Creator<BaseSearchHandle> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new BaseSearchHandle(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new BaseSearchHandle[size];
        }
    };
}
