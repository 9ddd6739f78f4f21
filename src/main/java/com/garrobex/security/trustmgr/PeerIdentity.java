package com.garrobex.security.trustmgr;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.trustmgr.internal.CodecProvider;

import java.util.Objects;

public class PeerIdentity implements Parcelable {
    public static final Parcelable.Creator<PeerIdentity> CREATOR = new Parcelable.Creator<PeerIdentity>() {
        @Override
        public PeerIdentity createFromParcel(Parcel in) {
            return PeerIdentity.createFromParcel(in);
        }

        @Override
        public PeerIdentity[] newArray(int size) {
            return new PeerIdentity[size];
        }
    };

    /**
     * Category of peer identity that can be used with this class.
     */
    public enum Type {
        DNS         ("dns"),
        EMAIL_ADDRESS  ("email");

        private final String mId;

        private Type(String id) {
            this.mId = id;
            // Each constant registers its id so Type.decode can map parcel strings back to
            // constants.
            CodecProvider.getCodec().getEncoder().encode(Type.class, id, this);
        }

        /**
         * Returns this type's string identifier.
         *
         * @return string identifier of this type.
         */
        public String encode() {
            return mId;
        }

        /**
         * Returns type corresponding to the supplied string identifier.
         *
         * @param id string identifier for the type.
         * @return type corresponding to the string identifier.
         */
        public static Type decode(String id) {
            return CodecProvider.getCodec().getEncoder().decode(Type.class, id, Type.class);
        }
    }

    private final Type mType;
    private final String mEncoded;

    public PeerIdentity(Type type, String encoded) {
        mType = type;
        // Only the value is checked here. The type is stored as given.
        if (encoded == null) {
            throw new IllegalArgumentException();
        }
        mEncoded = encoded;
    }

    /**
     * Two identities are equal only when both the type and the value match. The value comparison
     * is case sensitive.
     */
    public boolean equals(PeerIdentity rhs) {
        return rhs != null && mType == rhs.getType() && mEncoded.equals(rhs.getEncoded());
    }

    /**
     * Get the string representation of this identity.
     *
     * @return Encoded identity value.
     */
    public String getEncoded() {
        return mEncoded;
    }

    /**
     * Get the type of this identity.
     *
     * @return The type of this identity
     */
    public Type getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal identities have equal hash
        // codes.
        return Objects.hash(mType, mEncoded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its string id, then the value. createFromParcel reads them back
        // in this same order.
        dest.writeString(mType.encode());
        dest.writeString(mEncoded);
    }

    private static PeerIdentity createFromParcel(Parcel parcel) {
        final String typeId        = parcel.readString();
        final String identityValue = parcel.readString();
        // Calling Type.decode initializes the enum first, so its constants are registered before
        // the lookup runs.
        return new PeerIdentity(Type.decode(typeId), identityValue);
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to the typed overload. Anything that is not a PeerIdentity is never equal.
        return (obj != null) && (obj instanceof PeerIdentity) && equals((PeerIdentity) obj);
    }
}
