package com.garrobex.security.krb5;

import android.os.Parcel;
import android.os.Parcelable;

import gss.ipc.OidUtils;

import java.util.Arrays;

import crypto.spi.KeyMaterial;

/**
 * This class implements the Object Identifier (Oid) interface.
 *
 */
public class OidImpl implements Parcelable, KeyMaterial {

    /**
     * Encoded OID produced by OidUtils.encodeOid or read from a parcel. A parcel that carried a
     * null array leaves this null.
     */
    protected byte[] bytes;

    /**
     * Parameterised constructor
     *
     * @param oid Object identifier string
     * @throws GSSExceptionImpl Thrown if the string is not a valid OID
     */
    public OidImpl(String oid)
            throws GSSExceptionImpl {
        super();

        //validate the string and get the encoded versions
        try {
            // The string is validated before it is encoded, so bytes is only set from a valid OID.
            // An invalid string throws with major status 11 and no minor status.
            if (OidUtils.isValidOid(oid)) {
                bytes = OidUtils.encodeOid(oid);
            } else {
                System.out.println("failed to verify OID string");
                throw new GSSExceptionImpl(11);
            }
        } catch (GSSExceptionImpl e) {
            throw e;
        }
    }

    /**
     * Constructor for usage with Parcel
     *
     * @param in Parcel
     */
    private OidImpl(Parcel in) {
        super();

        readFromParcel(in);
    }

    /**
     * the Creator that instantiates OidImpl from Parcel
     */
    public static final Creator<OidImpl> CREATOR = new Creator<OidImpl>() {

        /**
         * create an OidImpl from Parcel
         */
        @Override
        public OidImpl createFromParcel(Parcel in) {
            return new OidImpl(in);
        }

        /**
         * Create an array of this object
         */
        @Override
        public OidImpl[] newArray(int size) {
            return new OidImpl[size];
        }
    };

    /**
     * Get bytes array of OidImpl.
     * @return bytes array of OidImpl
     */
    @Override
    public byte[] getBytes() {
        // Returns the field itself rather than a copy, so a caller that changes the array changes
        // this OID.
        return bytes;
    }

    /**
     * This function will check two KeyMaterial objects and see whether they are the same or not
     *
     * @param obj Object to compare to
     * @return True for equal and false for not-equal
     */
    @Override
    public boolean equals(Object obj) {
        KeyMaterial other = null;

        // Any KeyMaterial can compare equal, not only OidImpl. A null argument fails instanceof
        // and returns false here.
        if (!(obj instanceof KeyMaterial)) {
            return false;
        }

        other = (KeyMaterial) obj;
        if (other == null) {
            throw new NullPointerException("Input Obj is null");
        }

        // Equality is by byte content. Arrays.equals treats two null arrays as equal.
        return Arrays.equals(this.getBytes(), other.getBytes());
    }

    /**
     * Returns a hash code based on the byte content, consistent with equals.
     *
     * @return hash code of the encoded OID
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.getBytes());
    }

    /**
     * Returns the decoded string form of this Oid.
     *
     * @return - the decoded OID as a <code>String</code>.
     */
    public String toString() {
        // Decoded from bytes on every call; no string form is kept.
        return OidUtils.decodeOid(bytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the Oid to a Parcel
     * @param dest Destination Parcel
     * @param flags unused
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeByteArray writes the length and then the content, and createByteArray reads both
        // back, including a null array.
        dest.writeByteArray(bytes);
    }

    /**
     * Populates a Oid from a Parcel.
     * Note: the order of reading attributes is very important
     *
     * @param in An input parcel
     */
    public void readFromParcel(Parcel in) {
        bytes = in.createByteArray();
    }
}
