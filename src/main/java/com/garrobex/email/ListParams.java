/*
 * Carries a list sort field and direction across Parcel boundaries. The Parcel constructor reads
 * fields in the same order that writeToParcel writes them, so the two must change together.
 */
package com.garrobex.email;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.UnifiedEmailConfig;

public class ListParams implements Parcelable {
    private static final String TAG = UnifiedEmailConfig.getAppName();

    public final int sortField;
    public final boolean descending;

    public static final Creator<ListParams> CREATOR = new Creator<ListParams>() {
        @Override
        public ListParams createFromParcel(Parcel in) {
            return new ListParams(in);
        }

        @Override
        public ListParams[] newArray(int size) {
            return new ListParams[size];
        }
    };

    public ListParams(Parcel in) {
        sortField = in.readInt();
        // A boolean is stored as int 1 or 0; on reading, any nonzero value becomes true.
        descending = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sortField);
        dest.writeInt(descending ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

}
