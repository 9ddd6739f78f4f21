package com.garrobex.security.dalroro;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationResult;

import java.util.Objects;

/**
 * Represents the scope of a certificate, and defines a match on SSL context identifiers (the presented peer
 * identity and certificate usage type, if set).
 */
public class CertificateScope implements Parcelable {

    /**
     * The {@code CREATOR} object is used to instantiate {@link CertificateScope} objects from a Parcel.
     *
     * @see android.os.Parcelable.Creator
     */
    public static final Creator<CertificateScope> CREATOR =
            new Creator<CertificateScope>() {

                @Override
                public CertificateScope createFromParcel(Parcel in) {
                   // Delegates to the private reader, whose field order must match writeToParcel.
                   return CertificateScope.createFromParcel(in);
                }

                @Override
                public CertificateScope[] newArray(int size) {
                    return new CertificateScope[size];
                }
            };

    /**
     * Never null: the constructor rejects null.
     */
    private final String mAppScope;
    private PeerIdentity mPeerIdentity;
    private CertificateUsageType mUsageType;
    /**
     * Not parcelled and not used by equals, hashCode or appliesTo, so it is lost across a Parcel
     * round trip.
     */
    private boolean mIsMatchAllPeer = false;

    /**
     * Constructs a {@code CertificateScope} object for the specified application scope.
     * {@code CertificateScope} matches only on peer identity and usage type, if they are set.
     *
     * @param applicationScope the application scope.
     * @throws IllegalArgumentException if {@code applicationScope} is {@code null}.
     * @see #appliesTo(ValidationResult)
     * @see PeerIdentity
     * @see PeerIdentity#equals(Object)
     */
    public CertificateScope(String applicationScope) {
        if (applicationScope == null) {
            throw new IllegalArgumentException("null application scope");
        } else {
            mAppScope = applicationScope;
        }
    }

    /**
     * Constructs a CertificateScope object with the peer identity and certificate usage type
     * of the specified validation result.
     * <p>
     * This method is equivalent to the following code:
     * <pre>
     * CertificateScope(applicationScope);
     * setPeerIdentity(result.getPresentedPeerIdentity());
     * setCertificateUsageType(result.getCertificateUsageType());
     * </pre>
     *
     * @param applicationScope the application scope.
     * @param result the validation results that contain certificate information
     * @throws IllegalArgumentException if {@code applicationScope} or {@code result} is {@code null}, or if
     *                                  the result has no peer identity or usage type.
     * @see #setPeerIdentity(PeerIdentity)
     * @see #setCertificateUsageType(CertificateUsageType)
     */
    public CertificateScope(String applicationScope, ValidationResult result) {
        // The setters reject null, so a result without a peer identity or usage type throws
        // IllegalArgumentException.
        this(applicationScope);
        if (result == null) {
            throw new IllegalArgumentException("null validation result");
        } else {
            setPeerIdentity(result.getPresentedPeerIdentity());
            setCertificateUsageType(result.getCertificateUsageType());
        }
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object
     * instance. Values can be either 0 or {@link android.os.Parcelable#CONTENTS_FILE_DESCRIPTOR}.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads and returns a CertificateScope object from the given Parcel.
     * @param in the parcel to create the CertificateScope from.
     * @return the CertificateScope object.
     */
    private static CertificateScope createFromParcel(Parcel in) {
        String appScope = null;
        CertificateUsageType usage = null;
        PeerIdentity peerID = null;

        // Fields are read in write order: app scope, usage type, peer identity. Each is preceded
        // by a presence flag of 1 or 0. A missing app scope makes the constructor throw.
        if (in.readInt() == 1) {
            appScope = in.readString();
        }
        if (in.readInt() == 1) {
            // The usage type travels as its encode() string.
            usage = CertificateUsageType.decode(in.readString());
        }
        if (in.readInt() == 1) {
            peerID = in.readParcelable(PeerIdentity.class.getClassLoader());
        }

        CertificateScope scope = new CertificateScope(appScope);
        // Absent fields are left unset, since the setters reject null.
        if (peerID != null) {
            scope.setPeerIdentity(peerID);
        }
        if (usage != null) {
            scope.setCertificateUsageType(usage);
        }

        return scope;
    }

    @Override
    /**
     * Flatten this object in to a Parcel
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match createFromParcel. The constructor guarantees an app scope, so
        // this flag is always 1.
        if (mAppScope != null) {
            dest.writeInt(1);
            dest.writeString(mAppScope);
        } else {
            dest.writeInt(0);
        }

        // The raw field is written, not the getter, so an unset type stays unset after reading. It
        // reads as ANY only through the getter.
        if (mUsageType != null) {
            dest.writeInt(1);
            dest.writeString(mUsageType.encode());
        } else {
            dest.writeInt(0);
        }

        if (mPeerIdentity != null) {
            dest.writeInt(1);
            dest.writeParcelable(mPeerIdentity, flags);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Indicates whether this scope applies to another scope. The application scope and certificate usage
     * type must be equal, and the peer identity must be equal if this scope has one.
     *
     * @param scope     the scope to test.
     * @return {@code true} if this scope applies to the specified scope; otherwise, {@code false}.
     * @throws IllegalArgumentException if {@code scope} is {@code null}.
     */
    public boolean appliesTo(CertificateScope scope) {
        if (scope == null) {
            throw new IllegalArgumentException("null application scope");
        } else if (mAppScope != null && !mAppScope.equals(scope.getApplicationScope())) {
            return false;
        } else if (getCertificateUsageType() != scope.getCertificateUsageType()) {
            return false;
        } else {
            // A scope without a peer identity matches any peer. The relation is one-sided:
            // a.appliesTo(b) can be true while b.appliesTo(a) is false.
            return mPeerIdentity == null || mPeerIdentity.equals(scope.getPeerIdentity());
        }
    }

    /**
     * Indicates whether this scope applies to a validation result. The certificate usage type must be equal,
     * and the peer identity must be equal if this scope has one.
     *
     * @param result     the result to test.
     * @return {@code true} if the peer identity and certificate usage type match the specified result; otherwise,
     * {@code false}.
     * @throws IllegalArgumentException if {@code result} is {@code null}.
     */
    public boolean appliesTo(ValidationResult result) {
        if (result == null) {
            throw new IllegalArgumentException("null validation result");
        } else if (getCertificateUsageType() != result.getCertificateUsageType()) {
            return false;
        } else {
            return mPeerIdentity == null || mPeerIdentity.equals(result.getPresentedPeerIdentity());
        }
    }

    /**
     * Indicates whether this object is equal to the specified object.
     *
     * @param other the object to test.
     * @return {@code true} if this object is equal to the other object; otherwise, {@code false}.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (this == other) {
            return true;
        } else if (!(other instanceof CertificateScope)) {
            return false;
        } else {
            CertificateScope credential = (CertificateScope) other;
            if (!getApplicationScope().equals(credential.getApplicationScope())) {
                return false;
            } else if (getCertificateUsageType().compareTo(credential.getCertificateUsageType()) != 0) {
                return false;
            } else {
                return Objects.equals(getPeerIdentity(), credential.getPeerIdentity());
            }
        }
    }

    /**
     * Retrieves the application scope.
     *
     * @return the application scope.
     */
    public String getApplicationScope() {
        return mAppScope;
    }

    /**
     * Retrieves the certificate usage type.
     * </p>
     *
     * @return the certificate usage type.
     */
    public CertificateUsageType getCertificateUsageType() {
        // An unset usage type reads as ANY.
        return mUsageType == null ? CertificateUsageType.ANY : mUsageType;
    }

    /**
     * Retrieves the peer identity.
     * </p>
     *
     * @return the peer identity.
     */
    public PeerIdentity getPeerIdentity() {
        return mPeerIdentity;
    }

    /**
     * Calculates and returns a hash code for this object.
     *
     * @return a hash code for this object.
     */
    @Override
    public int hashCode() {
        // Hashes the getter value, so unset and ANY hash alike, matching equals.
        return Objects.hash(mAppScope, getCertificateUsageType(), mPeerIdentity);
    }

    public boolean isMatchAllPeer() {
        return mIsMatchAllPeer;
    }

    /**
     * Sets the certificate usage type.
     * <p>
     *
     * @param value the certificate usage type.
     * @throws IllegalArgumentException if {@code value} is {@code null}.
     */
    public void setCertificateUsageType(CertificateUsageType value) {
        // Once set, the usage type cannot be cleared.
        if (value == null) {
            throw new IllegalArgumentException("null usage type");
        } else {
            mUsageType = value;
        }
    }

    public void setMatchAllPeer(boolean matchAllPeer) {
        this.mIsMatchAllPeer = matchAllPeer;
    }

    /**
     * Sets the peer identity.
     *
     * @param value the peer identity.
     * @throws IllegalArgumentException if {@code value} is {@code null}.
     */
    public void setPeerIdentity(PeerIdentity value) {
        // Once set, the peer identity cannot be cleared, so the scope stops matching every peer.
        if (value == null) {
            throw new IllegalArgumentException("null peer identity");
        } else {
            mPeerIdentity = value;
        }
    }

}
