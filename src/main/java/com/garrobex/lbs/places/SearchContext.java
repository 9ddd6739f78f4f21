/*
 * A parcelable search context built from a type string and a Bundle of extras. Subclasses store
 * their values in the extras in their constructors and read them back through getters. The type is
 * written before the bundle, and the Parcel constructor reads them in that same order.
 */
package com.garrobex.lbs.places;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SearchContext implements Parcelable {
    public static final Creator<SearchContext> CREATOR = new Creator<SearchContext>() {
        @Override
        public SearchContext[] newArray(int size) {
            return new SearchContext[size];
        }

        @Override
        public SearchContext createFromParcel(Parcel source) {
            return new SearchContext(source);
        }
    };

    private String mType = "";
    protected Bundle extras = new Bundle();

    SearchContext(String type) {
        mType = type;
    }

    SearchContext(Parcel source) {
        mType = source.readString();
        // The bundle is read with this class's loader so parcelable values kept in the extras,
        // such as coordinates, can be rebuilt.
        extras = source.readBundle(SearchContext.class.getClassLoader());
    }

    SearchContext(SearchContext searchContext) {
        mType = searchContext.mType;
        // clone gives a new mapping, so later puts on either copy leave the other alone, while the
        // stored values stay shared.
        extras = (Bundle) searchContext.extras.clone();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeBundle(extras);
    }
}
