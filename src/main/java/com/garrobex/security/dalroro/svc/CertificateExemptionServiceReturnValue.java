/*
 * Carries one service result across Binder as a status code, an optional message and an integer
 * value, such as the 1 or 0 from exists or the row count from getCount.
 */
package com.garrobex.security.dalroro.svc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper for return values from the certificate exemption service.
 */
public class CertificateExemptionServiceReturnValue implements Parcelable {

    private int code;
    private String message;
    private int value;
    
    public CertificateExemptionServiceReturnValue(int code) {
        this.code = code;
        this.message = null;
        this.value = 0;
    }

    /**
     * Turns a caught exception into an ERROR result; the message is whatever getMessage returns,
     * possibly null.
     */
    public CertificateExemptionServiceReturnValue(Exception e) {
        this.code = CertificateExemptionServiceInterface.ERROR;
        this.message = e.getMessage();
        this.value = 0;
    }

    public CertificateExemptionServiceReturnValue(int code, int flag) {
        this.code = code;
        this.message = null;
        this.value = flag;
    }

    public int getValue() {
        return value;
    }
    
    public String getMessage() {
        return message;
    }
    
    public int getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        // 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match the Parcel constructor: code, message, value.
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
        parcel.writeInt(this.value);
    }

    /**
     * ParcelHelper.readParcelable uses this to rebuild the object from a reply.
     */
    public static final Creator<CertificateExemptionServiceReturnValue> CREATOR = new Creator<CertificateExemptionServiceReturnValue>() {
        @Override
        public CertificateExemptionServiceReturnValue createFromParcel(Parcel in) {
            return new CertificateExemptionServiceReturnValue(in);
        }
        @Override
        public CertificateExemptionServiceReturnValue[] newArray(int size) {
            return new CertificateExemptionServiceReturnValue[size];
        }
    };

    public CertificateExemptionServiceReturnValue(Parcel parcel) {
        // Reads in the same order writeToParcel wrote; changing one without the other shifts every
        // field.
        this.code = parcel.readInt();
        this.message = parcel.readString();
        this.value = parcel.readInt();
    }
}
