package com.garrobex.security.krb5;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import crypto.spi.CryptoException;

/**
 * Parcelable GSS exception carrying major and minor status codes and messages.
 */
public class GSSExceptionImpl extends CryptoException implements Parcelable {
    /**
     * A major status of zero means no major error was set. hasMajorStatus relies on this.
     */
    private int majorStatus;
    private int minorStatus;

    private String minorMessage;
    private String majorMessage;

    /**
     * Instantiates a GSSException with no status set
     */
    public GSSExceptionImpl() {
        super();
        majorStatus = 0;
        minorStatus = 0;
        minorMessage = null;
        majorMessage = null;
    }

    /**
     * Instantiates a GSSException from a parcel
     *
     * @param in Parcel to deserialize
     */
    private GSSExceptionImpl(Parcel in) {
        // Fields start at their "no status" defaults. readFromParcel then overwrites all four.
        super();
        majorStatus = 0;
        minorStatus = 0;
        minorMessage = null;
        majorMessage = null;

        // The parcel must have been written by writeToParcel: two ints, then the minor message,
        // then the major message.
        readFromParcel(in);
    }

    /**
     * Instantiates a GSSException
     *
     * @param majorStatus Major status return code
     */
    public GSSExceptionImpl(int majorStatus) {
        super();
        this.majorStatus = majorStatus;
        minorStatus = 0;
        minorMessage = null;
        majorMessage = null;
    }

    /**
     * Instantiates a GSSException
     *
     * @param majorStatus  Major status return code
     * @param minorStatus  Minor status
     * @param minorMessage Minor status string (error message)
     */
    public GSSExceptionImpl(int majorStatus, int minorStatus, String minorMessage) {
        super();
        this.majorStatus = majorStatus;
        this.minorStatus = minorStatus;
        this.minorMessage = minorMessage;
        majorMessage = null;
    }

    /**
     * the Creator that instantiates a GSSExceptionImpl from a Parcel
     */
    public static final Creator<GSSExceptionImpl> CREATOR = new Creator<GSSExceptionImpl>() {

        /**
         * Instantiates a GSSExceptionImpl from a Parcel
         * @param in Parcel to deserialize
         * @return An instantiated GSSExceptionImpl
         */
        @Override
        public GSSExceptionImpl createFromParcel(Parcel in) {
            return new GSSExceptionImpl(in);
        }

        /**
         * Create an array of this object
         */
        @Override
        public GSSExceptionImpl[] newArray(int size) {
            return new GSSExceptionImpl[size];
        }
    };

    /**
     * Converts a RemoteException from the IPC to a GSSException
     *
     * @param in a remote exception from the IPC
     * @return a GSSExceptionImpl describing the communication failure
     */
    public static GSSExceptionImpl fromRemoteException(RemoteException in) {
        // major status 11, minor status 102
        return new GSSExceptionImpl(11,
                102, "Binder interface threw RemoteException: " + in.getMessage());
    }

    /**
     * Gets the major status
     *
     * @return Major status
     */
    public int getMajorStatus() {
        return majorStatus;
    }

    /**
     * Gets the major message string
     *
     * @return Major status message
     */
    public String getMajorMessage() {
        return majorMessage;
    }

    /**
     * gets a string representation of the status codes and messages
     *
     * @return string containing status codes and messages
     */
    @Override
    public String getMessage() {
        // Either message may be null. String concatenation then prints the text "null", for
        // example "Major Status: (11, null), Minor Status: (102, Binder interface threw
        // RemoteException: ...)".
        String majMsg = getMajorMessage();
        String minMsg = getMinorMessage();

        return "Major Status: (" + getMajorStatus() + ", " + majMsg + "), " +
                "Minor Status: (" + getMinorStatus() + ", " + minMsg + ")";
    }

    /**
     * Returns the minor status
     *
     * @return Minor status
     */
    public int getMinorStatus() {
        return minorStatus;
    }

    /**
     * Returns the minor status message
     *
     * @return minor status message
     */
    public String getMinorMessage() {
        return this.minorMessage;
    }

    /**
     * Returns true if the major status is non-zero.
     *
     * @return true if major status is non-zero.
     */
    public boolean hasMajorStatus() {
        // Only the major status counts. A non-zero minor status alone still returns false.
        return majorStatus != 0;
    }

    /**
     * Populates a GSSException from a Parcel.
     * Note: the order of reading attributes is very important
     *
     * @param in An input parcel
     */
    public void readFromParcel(Parcel in) {
        // The order must mirror writeToParcel exactly. The minor message comes before the major
        // message, and both are strings, so swapping them would silently exchange the two messages
        // rather than fail.
        majorStatus = in.readInt();
        minorStatus = in.readInt();
        minorMessage = in.readString();
        majorMessage = in.readString();
    }

    /**
     * Set Major status and message.
     */
    public void setMajorStatus(int majorStatus, String majorMessage) {
        // Status and message are set together so a code never carries the message of an earlier
        // code.
        this.majorStatus = majorStatus;
        this.majorMessage = majorMessage;
    }

    /**
     * Set Minor status and message.
     */
    public void setMinorStatus(int minorStatus, String minorMessage) {
        this.minorStatus = minorStatus;
        this.minorMessage = minorMessage;
    }

    @Override
    public String toString() {
        // Builds on the overridden getMessage, so the status codes appear here as well.
        return "GSSException: " + getMessage();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the GSSExceptionImpl to a Parcel
     * @param out Destination Parcel
     * @param flags unused
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this order in step with readFromParcel: majorStatus, minorStatus, minorMessage,
        // majorMessage.
        out.writeInt(majorStatus);
        out.writeInt(minorStatus);
        out.writeString(minorMessage);
        out.writeString(majorMessage);
    }
}
