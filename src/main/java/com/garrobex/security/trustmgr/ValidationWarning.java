package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.CodecProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Defines a warning status for a specific warning type.
 */
public class ValidationWarning implements Comparable<ValidationWarning> {

    private final Type mType;

    /**
     * This field is not final because merge raises it to the more severe of the two warnings.
     */
    private ValidationSeverity mSeverity;

    private final List<String> mDebugInfoList;

    /**
     * Creates an instance of ValidationWarning.
     *
     * @param type Warning type.
     *
     * @param severity Severity.
     *
     * @param debugInfo Additional information for debugging purposes.
     */
    public ValidationWarning(Type type, ValidationSeverity severity,
            String debugInfo) {
        mType = type;
        mSeverity = severity;
        mDebugInfoList = new ArrayList<>();
        // A single entry is already in the sorted order that the other constructor and merge keep.
        mDebugInfoList.add(debugInfo);
    }

    /**
     * Creates an instance of ValidationWarning.
     *
     * @param type Warning type.
     *
     * @param severity Severity.
     *
     * @param debugInfoList List of additional information for debugging purposes.
     */
    public ValidationWarning(Type type, ValidationSeverity severity,
            List<String> debugInfoList) {
        mType = type;
        mSeverity = severity;
        // The list is copied so later changes to the caller's list do not reach this warning.
        mDebugInfoList = new ArrayList<>(debugInfoList);
        // The list is kept sorted so that hashCode, which hashes it in order, gives the same value
        // for the same strings supplied in a different order.
        Collections.sort(mDebugInfoList);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidationWarning)) {
            return false;
        }

        final ValidationWarning vw = (ValidationWarning) o;

        if (getType().compareTo(vw.getType()) != 0) {
            return false;
        }
        if (getSeverity().compareTo(vw.getSeverity()) != 0) {
            return false;
        }
        // Both lists are kept sorted, so comparing them in order ignores supply order and
        // ["a","b"] equals ["b","a"].
        if (getDebugInfo().size() != vw.getDebugInfo().size()) {
            return false;
        }
        return getDebugInfo().equals(vw.getDebugInfo());
    }

    /**
     * Returns additional information for debugging purposes.
     *
     * @return List of additional information for debugging purposes.
     */
    public List<String> getDebugInfo() {
        // This is a read-only view of the live list, so it reflects later merges.
        return Collections.unmodifiableList(mDebugInfoList);
    }

    /**
     * Returns severity of the warning.
     *
     * @return Severity of the warning.
     */
    public ValidationSeverity getSeverity() {
        return mSeverity;
    }

    /**
     * Returns warning type.
     *
     * @return Warning type.
     */
    public Type getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mSeverity, mDebugInfoList);
    }

    /**
     * Determines if the given ValidationWarning instance is not more severe than the current
     * ValidationWarning instance.
     *
     * @param warning ValidationWarning instance to compare.
     *
     * @return <code>true</code> If the given ValidationWarning is not more severe than
     * the current instance, else <code>false</code>.
     * @throws IllegalArgumentException Thrown if the given ValidationWarning is of different
     *                                  type than the current instance of ValidationWarning.
     */
    public boolean isNoMoreSevere(ValidationWarning warning) {
        // Only warnings of the same type can be compared. A mismatch throws rather than returning
        // false.
        if (!mType.equals(warning.getType())) {
            throw new IllegalArgumentException("Warning of type " + warning.getType() +
                    " is not the same with " + mType);
        }

        // True unless the provided warning is more severe than the current instance.
        return !warning.getSeverity().isMoreSevere(mSeverity);
    }

    /**
     * Merge the given warning with the current warning.
     *
     * @param warning Warning to merge
     *
     * @throws IllegalArgumentException Thrown if the given warning is not of the same type with the
     *                                  current warning.
     */
    public void merge(ValidationWarning warning) {
        if (!mType.equals(warning.getType())) {
            throw new IllegalArgumentException("Cannot merge warning of type " + warning.getType() +
                    " with " + mType);
        }

        ValidationSeverity s = warning.getSeverity();
        // Severity only ever rises. Merging IGNORE into a WARNING keeps WARNING; merging CRITICAL
        // into it gives CRITICAL.
        if (s.isMoreSevere(mSeverity)) {
            mSeverity = s;
        }
        // Entries are appended without removing duplicates, then re-sorted to keep the list
        // ordered.
        mDebugInfoList.addAll(warning.getDebugInfo());
        Collections.sort(mDebugInfoList);
    }

    @Override
    public String toString() {
        return "Type: " + mType.name() + ", Severity: " + mSeverity.name() + ", DebugInfo: " +
                mDebugInfoList;
    }

    @Override
    public int compareTo(ValidationWarning vw) {
        // This orders by type only, in Type declaration order, ignoring severity and debug info.
        // So compareTo returning 0 does not mean equals is true.
        return mType.compareTo(vw.getType());
    }

    /**
     * Defines warning type.
     */
    public enum Type {
        /**
         * One or more certificates in the chain were outside of their defined validity period.
         */
        PKIX_TIME_VALIDITY("pkix_time_validity"),

        /**
         * The certificate chain does not extend to a trusted certificate.
         */
        PKIX_UNTRUSTED("pkix_untrusted"),

        /**
         * The certificate cannot be used for the requested purpose.
         */
        PKIX_INVALID_USAGE("pkix_invalid_usage"),

        /**
         * A name in the certificate chain is not valid.
         */
        PKIX_INVALID_NAME("pkix_invalid_name"),

        /**
         * The certificate chain contained one or more signatures that could not be verified.
         */
        PKIX_INVALID_SIGNATURE("pkix_invalid_signature"),

        /**
         * Generic PKIX warning.
         */
        PKIX_WARN("pkix_warn"),

        /**
         * The certificate has been revoked.
         */
        CR_REVOKED("cr_revoked"),

        /**
         * The revocation status could not be determined.
         */
        CR_UNKNOWN("cr_unknown"),

        /**
         * Revocation checking is not configured.
         */
        CR_UNCONFIGURED("cr_unconfigured"),

        /**
         * The revocation checking server was not available.
         */
        CR_WARN_SERVER_NOT_AVAILABLE("cr_warn_server_not_available");

        private final String mId;

        Type(String id) {
            mId = id;
            // Each type registers its id during enum initialization so decode can look it up by
            // its encoded form.
            CodecProvider.getCodec().getEncoder().encode(Type.class, id, this);
        }

        /**
         * Decodes Type from String.
         *
         * @param encodedForm Type in encoded form
         *
         * @return Decoded Type.
         */
        public static Type decode(String encodedForm) {
            return CodecProvider.getCodec().getEncoder().decode(Type.class, encodedForm, Type.class);
        }

        /**
         * Encodes Type instance to String.
         *
         * @return Type instance in encoded form.
         */
        public final String encode() {
            return mId;
        }
    }
}
