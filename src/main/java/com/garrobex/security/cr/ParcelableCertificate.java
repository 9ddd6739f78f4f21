package com.garrobex.security.cr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DER encoded certificate handed to the certificate revocation service.
 */
public class ParcelableCertificate implements Parcelable {
    private final byte[] mCertBytes;

    public ParcelableCertificate(byte[] certBytes) {
        mCertBytes = certBytes;
    }

    public byte[] getCertBytes() {
        return mCertBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(mCertBytes);
    }

    public static final Creator<ParcelableCertificate> CREATOR = new Creator<ParcelableCertificate>() {
        @Override
        public ParcelableCertificate createFromParcel(Parcel in) {
            return new ParcelableCertificate(in.createByteArray());
        }

        @Override
        public ParcelableCertificate[] newArray(int size) {
            return new ParcelableCertificate[size];
        }
    };
}
