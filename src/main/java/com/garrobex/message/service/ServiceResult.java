package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable result of a service call: a result code and an optional message.
 */
public class ServiceResult implements Parcelable {
    // This is the result code
    private int resultCode;
    // This is the optional message.
    private String message;

    /**
     * Create a result object with no code and no message.
     */
    public ServiceResult() {

    }

    /**
     * Get the result code.
     * @return The result code.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Get the message.
     * @return The message.
     */

    public String getMessage() {
        return message;
    }

    /**
     * Must read in the same order writeToParcel writes: the int first, then the string.
     */
    public void readFromParcel(Parcel in) {
        resultCode = in.readInt();
        message = in.readString();
    }

    /**
     * Set the result code.
     * @param resultCode Set the result code.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Set the message.
     * @param message The message.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only an int and a string and carries no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(resultCode);
        parcel.writeString(message);
    }

    public static final Parcelable.Creator<ServiceResult> CREATOR = new Parcelable.Creator<ServiceResult>() {
        @Override
        public ServiceResult createFromParcel(Parcel in) {
            return new ServiceResult(in);
        }

        @Override
        public ServiceResult[] newArray(int size) {
            return new ServiceResult[size];
        }
    };

    /**
     * Used by CREATOR to rebuild a result from a parcel written by writeToParcel.
     */
    public ServiceResult(Parcel in) {
        readFromParcel(in);
    }
}
