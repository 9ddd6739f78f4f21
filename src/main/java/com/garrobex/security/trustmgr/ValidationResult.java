package com.garrobex.security.trustmgr;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.trustmgr.internal.CodecException;
import com.garrobex.security.trustmgr.internal.CodecProvider;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contains the result of a certificate validation.
 * <p>
 * A ValidationResult instance represents the result of a validation against a certificate chain.
 * It may be used as the return value of a certificate validation, but may also help debugging and
 * diagnosing configuration mistakes by exposing all non-trusting structural and path validation
 * aspects while exposing the certificate path.
 *
 */
public class ValidationResult implements Parcelable {
    /**
     * The parcel round trip goes through a single codec string rather than field by field.
     */
    public static Creator<ValidationResult> CREATOR = new Creator<ValidationResult>() {
        @Override
        public ValidationResult createFromParcel(Parcel in) {
            return ValidationResult.createFromParcel(in);
        }

        @Override
        public ValidationResult[] newArray(int size) {
            return new ValidationResult[size];
        }
    };

    private final CertPath mCertPath;
    private final ValidationWarnings mCommonWarnings;
    private final Map<Certificate, ValidationWarnings> mCertificateWarnings;
    private CertificateUsageType mCertUsageType;
    private PeerIdentity mPeerIdentity;
    private Date mReferenceDate;

    /**
     * Instantiates a validation result object from a certificate path.
     *
     * @param certPath certificate path from peer to trust anchor.
     * @throws IllegalArgumentException if certPath is null or empty.
     */
    public ValidationResult(CertPath certPath) {
        // The path must hold at least one certificate, because getPeerCertificate reads element 0.
        if (certPath == null || certPath.getCertificates().isEmpty()) {
            throw new IllegalArgumentException();
        }

        mCertPath = certPath;
        mCommonWarnings = new ValidationWarnings();
        mCertificateWarnings = new HashMap<>();
        // Usage defaults to ANY. The peer identity and reference date stay null until they are
        // set.
        mCertUsageType = CertificateUsageType.ANY;
    }

    private String encode() throws CodecException {
        return CodecProvider.getCodec().serialize(this);
    }

    private static ValidationResult createFromParcel(Parcel in) {
        try {
            // The parcel holds the one string written by writeToParcel.
            return CodecProvider.getCodec().deserialize(in.readString());
        } catch (CodecException e) {
            // createFromParcel cannot throw checked exceptions, so codec failures are rethrown
            // unchecked.
            throw new RuntimeException("Failed to createTrustManager validation result from parcel", e);
        }
    }

    /**
     * Adds validation warnings for a specific certificate.
     * <p>
     * A warning messages is an descriptive value object to represent the reason(s) why a test on
     * some path validation or certificate properties did not result in trusting the certificate or
     * the communication at hand.
     * <p>
     * Multiple step of the path validation process can result in multiple warnings.
     *
     * @param certificate certificate concerned by warnings.
     * @param warnings warnings linked to the certificate.
     *
     * @see ValidationWarnings
     */
    public void addCertificateWarnings(Certificate certificate, ValidationWarnings warnings) {
        // Certificate equality compares encodings, so equal copies of a certificate share one
        // entry. Later warnings are merged into it rather than replacing it.
        ValidationWarnings certWarnings = mCertificateWarnings.get(certificate);
        if (certWarnings == null) {
            certWarnings = new ValidationWarnings();
            mCertificateWarnings.put(certificate, certWarnings);
        }
        certWarnings.add(warnings);
    }

    /**
     * Add warnings associated to the overall path and profile properties.
     *
     * @param warnings generic warnings.
     *
     * @see ValidationWarnings
     */
    public void addCommonWarnings(ValidationWarnings warnings) {
        mCommonWarnings.add(warnings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(encode());
        } catch (CodecException e) {
            // writeToParcel cannot throw checked exceptions, so codec failures are rethrown
            // unchecked.
            throw new RuntimeException("Failed to createTrustManager validation result parcel", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidationResult)) {
            return false;
        }
        ValidationResult other = (ValidationResult) o;
        if (!getCertificatePath().equals(other.getCertificatePath())) {
            return false;
        }
        // Both usage types are non-null, because the constructor sets ANY and the setter maps null
        // to ANY.
        if (getCertificateUsageType().compareTo(other.getCertificateUsageType()) != 0) {
            return false;
        }
        if (!Objects.equals(getPresentedPeerIdentity(), other.getPresentedPeerIdentity())) {
            return false;
        }
        if (!Objects.equals(mCommonWarnings, other.getCommonWarnings())) {
            return false;
        }
        // Per-certificate warnings are compared only for certificates in this path. A certificate
        // with no entry reads as an empty warnings object.
        List<? extends Certificate> certChain = mCertPath.getCertificates();
        for (int i = 0; i < certChain.size(); i++) {
            Certificate certificate = certChain.get(i);
            if (!Objects.equals(getCertificateWarnings(certificate), other.getCertificateWarnings(certificate))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return input certificate path use during the validation.
     *
     * @return input certificate path use during the validation.
     */
    public CertPath getCertificatePath() {
        return mCertPath;
    }

    /**
     * Returns the certificate usage type of the ongoing path validation.
     *
     * @return certificate usage type of the ongoing path validation.
     */
    public CertificateUsageType getCertificateUsageType() {
        return mCertUsageType;
    }

    /**
     * Returns warnings associated with a validated certificate.
     * <p>
     * A warning is an descriptive value object to represent the reason(s) why a test on some path
     * validation or certificate properties did not result in trusting the certificate or the communication at hand.
     * <p>
     * Multiple step of the path validation process can result in multiple warnings.
     *
     * @param certificate certificate concerned by warnings.
     * @return all warnings for the specified certificate.
     *
     * @see ValidationWarnings
     */
    public ValidationWarnings getCertificateWarnings(Certificate certificate) {
        ValidationWarnings certWarnings = mCertificateWarnings.get(certificate);

        // A certificate with no recorded warnings gets a new empty object, never null.
        if (certWarnings != null) {
            return certWarnings.clone();
        } else {
            return new ValidationWarnings();
        }
    }

    /**
     * Returns common warnings for the overall path and profile properties.
     *
     * @return common warnings for the overall path and profile properties.
     *
     * @see ValidationWarnings
     */
    public ValidationWarnings getCommonWarnings() {
        return mCommonWarnings.clone();
    }

    /**
     * Return peer certificate use during the validation.
     *
     * @return peer certificate use during the validation.
     */
    public Certificate getPeerCertificate() {
        // The constructor guarantees at least one certificate, so index 0 exists.
        return mCertPath.getCertificates().get(0);
    }

    /**
     * Returns peer identity used during the validation.
     *
     * @return peer identity used during the validation.
     */
    public PeerIdentity getPresentedPeerIdentity() {
        return mPeerIdentity;
    }

    /**
     * Returns the reference date targeted by the validation context.
     *
     * @return reference date targeted by the validation context.
     */
    public Date getReferenceDate() {
        return mReferenceDate;
    }

    /**
     * Returns the overall trust status of this result instance.
     *
     * @return the overall trust status of this result instance.
     */
    public ValidationStatus getStatus() {
        // First, find the most severe warning
        ValidationSeverity maxSeverity = null;
        // Only non-empty sets contribute. maxSeverity stays null when no warning exists anywhere.
        if (!mCommonWarnings.isEmpty()) {
            maxSeverity = mCommonWarnings.getHighestSeverity();
        }

        for (ValidationWarnings warnings: mCertificateWarnings.values()) {
            if (!warnings.isEmpty()) {
                ValidationSeverity severity = warnings.getHighestSeverity();
                // The first non-empty set sets the maximum. Later sets replace it only when
                // strictly more severe.
                if (maxSeverity == null || severity.isMoreSevere(maxSeverity)) {
                    maxSeverity = severity;
                }
            }
        }

        // Map highest severity into ValidationStatus
        ValidationStatus status;
        if (maxSeverity == null) {
            status = ValidationStatus.TRUSTED;
        } else {
            switch (maxSeverity) {
                case WARNING:
                    status = ValidationStatus.WARNING;
                    break;
                // Any severity other than WARNING maps to CRITICAL. Example: a WARNING on one
                // certificate and a more severe value on another give CRITICAL.
                default:
                    status = ValidationStatus.CRITICAL;
                    break;
            }
        }

        return status;
    }

    /**
     * Sets purpose of the path validation.
     * <p>
     * This simply indicates the expected use case for the certificate whose path validation is
     * sought after. For example, if the certificate is intended to be used in the context of TLS
     * server side authentication, use {@code CertificateUsageType.SSL_SERVER} as usageType For
     * TLS mutual authentication use {@code CertificateUsageType.SSL_CLIENT}.
     * <p>
     * A null type is stored as {@code CertificateUsageType.ANY}.
     *
     * @param certUsageType purpose intent of the path validation process.
     */
    public void setCertificateUsageType(CertificateUsageType certUsageType) {
        mCertUsageType = (certUsageType == null) ? CertificateUsageType.ANY : certUsageType;
    }

    /**
     * Sets the presented peer identity to be matched at the leaf certificate.
     *
     * @param identity identity to used for identity matching.
     */
    public void setPresentedPeerIdentity(PeerIdentity identity) {
        mPeerIdentity = identity;
    }

    /**
     * Sets the time and date on which the validation takes place.
     *
     * @param referenceDate time and date on which the validation takes place.
     */
    public void setReferenceDate(Date referenceDate) {
        mReferenceDate = referenceDate;
    }

    @Override
    public String toString() {
        String result;
        try {
            result = encode();
        } catch (CodecException e) {
            // Falls back to Object's string, so toString does not throw on codec errors.
            result = "Failed to encodeImpl result to string: " + super.toString();
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(mCertPath, mCertUsageType, mPeerIdentity, mCommonWarnings);
        // Per-certificate warnings are hashed only for certificates in this path, the same way
        // equals compares them.
        for (Certificate certificate : mCertPath.getCertificates()) {
            result = 31 * result + getCertificateWarnings(certificate).hashCode();
        }
        return result;
    }

}
