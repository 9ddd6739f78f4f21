package com.garrobex.security.krb5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Channel Binding object passed over IPC. It currently carries no data.
 */
public class ChannelBindingImpl implements Parcelable {

    /**
     * Constructor for usage with Parcel
     *
     * @param in Parcel
     */
    private ChannelBindingImpl(Parcel in) {
        // Reads nothing because writeToParcel writes nothing. If fields are added, both methods
        // must read and write them in the same order.
        readFromParcel(in);
    }

    /**
     * the Creator that instantiates ChannelBindingImpl from Parcel
     */
    public static final Creator<ChannelBindingImpl> CREATOR = new Creator<ChannelBindingImpl>() {

        /**
         * create a ChannelBindingImpl from Parcel
         */
        @Override
        public ChannelBindingImpl createFromParcel(Parcel in) {
            return new ChannelBindingImpl(in);
        }

        /**
         * Create an array of this object
         */
        @Override
        public ChannelBindingImpl[] newArray(int size) {
            return new ChannelBindingImpl[size];
        }
    };



    /**
     * Channel bindings are never considered equal.
     *
     * @param obj Object to compare to
     * @return always false
     */
    @Override
    public boolean equals(Object obj) {
        // Both branches return false, so no two bindings compare equal, not even an instance with
        // itself.
        if (!(obj instanceof ChannelBindingImpl)) {
            return false;
        }

        return false;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Writes the ChannelBindingImpl object to a Parcel
     * @param dest Destination Parcel
     * @param flags unused
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Populates a ChannelBindingImpl from a Parcel.
     *
     * @param in An input parcel
     */
    public void readFromParcel(Parcel in) {
    }
}
