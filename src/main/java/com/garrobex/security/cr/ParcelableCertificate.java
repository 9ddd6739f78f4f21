package com.garrobex.security.cr;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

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

    /**
     * Parses the bytes as an X.509 certificate; null when they are not one.
     */
    public X509Certificate getX509Certificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(mCertBytes));
        } catch (CertificateException | RuntimeException e) {
            return null;
        }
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
