package com.garrobex.security.krb5;

import android.os.Parcel;
import android.os.Parcelable;

import crypto.spi.MessageProp;

/**
 * This class handles Per-message properties for message protection APIs.
 */
public class MessagePropImpl implements Parcelable, MessageProp {
    /**
     * The minor status and the four token flags are assigned only by readFromParcel. Instances
     * built from qop and privacy write them as 0, null and false.
     */
    private int qop;
    private boolean privacy;
    private int minorStatus;
    private String minorMessage;
    private boolean duplicateToken;
    private boolean oldToken;
    private boolean unsequenced;
    private boolean gapDetected;

    /**
     * Class constructor
     *
     * @param qop     Quality Of Protection value
     * @param privacy Privacy state - true for privacy, false for integrity
     */
    public MessagePropImpl(int qop, boolean privacy) {
        super();

        this.qop = qop;
        this.privacy = privacy;
    }

    /**
     * Constructor for usage with Parcel
     *
     * @param in Parcel
     */
    private MessagePropImpl(Parcel in) {
        super();

        // All eight fields come from the parcel. Nothing set by the public constructor applies
        // here.
        readFromParcel(in);
    }

    /**
     * the Creator that instantiates MessagePropImpl from Parcel
     */
    public static final Creator<MessagePropImpl> CREATOR = new Creator<MessagePropImpl>() {

        /**
         * create a MessagePropImpl from Parcel
         */
        @Override
        public MessagePropImpl createFromParcel(Parcel in) {
            return new MessagePropImpl(in);
        }

        /**
         * Create an array of this object
         */
        @Override
        public MessagePropImpl[] newArray(int size) {
            return new MessagePropImpl[size];
        }
    };

    /**
     * Gets the privacy state
     *
     * @return true for privacy, false for integrity
     */
    public boolean isPrivacy() {
        return privacy;
    }

    /**
     * Gets the Quality Of Protection value
     *
     * @return int representation of the quality of protection value
     */
    public int getQop() {
        return qop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the MessagePropImpl object to a Parcel
     * @param dest Destination Parcel
     * @param flags unused
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Booleans travel as ints, 1 for true and 0 for false. readFromParcel treats any non-zero
        // value as true.
        dest.writeInt(qop);
        dest.writeInt(privacy ? 1 : 0);

        dest.writeInt(minorStatus);
        dest.writeString(minorMessage);

        dest.writeInt(duplicateToken ? 1 : 0);
        dest.writeInt(oldToken ? 1 : 0);
        dest.writeInt(unsequenced ? 1 : 0);
        dest.writeInt(gapDetected ? 1 : 0);
    }

    /**
     * Populates a MessagePropImpl from a Parcel.
     * Note: the order of reading attributes is very important
     *
     * @param in An input parcel
     */
    public void readFromParcel(Parcel in) {

        // Must mirror writeToParcel exactly: qop, privacy, minorStatus, minorMessage, then
        // duplicateToken, oldToken, unsequenced and gapDetected. The four flags are
        // indistinguishable ints, so misordering them goes undetected.
        qop = in.readInt();
        privacy = in.readInt() != 0;

        minorStatus = in.readInt();
        minorMessage = in.readString();

        duplicateToken = in.readInt() != 0;
        oldToken = in.readInt() != 0;
        unsequenced = in.readInt() != 0;
        gapDetected = in.readInt() != 0;
    }
}
