package com.garrobex.security.secureemail.client.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a secure message operation.
 */
public class SecureMessageResult implements Parcelable {

    /**
     * Checks whether the sign result has any of its flags set.
     * @param queryResult The result to check.
     * @return True if any flag is set, false otherwise.
     */
    public static boolean hasSignFlagSet(final int queryResult) {
        // 15 is binary 1111, so any of the low four bits counts. For example, 4 gives true and 16
        // gives false.
        return hasFlag(queryResult, 15);
    }

    /**
     * Checks whether the encrypt result has any of its flags set.
     * @param queryResult The result to check.
     * @return True if any flag is set, false otherwise.
     */
    public static boolean hasEncryptFlagSet(final int queryResult) {
        return hasFlag(queryResult, 15);
    }

    /**
     * Helper function to determine if the query output  has a specific flag set.
     * @param queryOutput The query output to check.
     * @param flagToCheckFor The flag to check for.
     * @return True if the flag is set, false otherwise.
     */
    public static boolean hasFlag(final int queryOutput, final int flagToCheckFor) {
        // True when any bit of flagToCheckFor is set, not only when all are set. For example,
        // hasFlag(1, 3) is true.
        return (queryOutput & flagToCheckFor) != 0;
    }

    /**
     * The result of the operation.
     */
    public int resultCode;

    /**
     * The result of the sign operation.
     */
    public int signResult;
    /**
     * The result of the encrypt operation.
     */
    public int encryptResult;


    /**
     * Reads the three ints in the order writeToParcel writes them. Reordering either side swaps
     * the fields.
     */
    public void readFromParcel(final Parcel parcel) {
        resultCode = parcel.readInt();
        signResult = parcel.readInt();
        encryptResult = parcel.readInt();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeInt(resultCode);
        parcel.writeInt(signResult);
        parcel.writeInt(encryptResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Private, so a parcel is turned into an object only through CREATOR.
     */
    private SecureMessageResult(final Parcel parcel) {
        readFromParcel(parcel);
    }

    public SecureMessageResult() {}

    public static final Creator<SecureMessageResult> CREATOR = new Creator<SecureMessageResult>() {
        public SecureMessageResult createFromParcel(final Parcel in) {
            return new SecureMessageResult(in);
        }
        public SecureMessageResult[] newArray(final int size) {
            return new SecureMessageResult[size];
        }
    };

}
