package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.CodecProvider;

/**
 * Defines severity of validation warnings.
 */
public enum ValidationSeverity {

    /**
     * Lowest severity; the status is not treated as a warning.
     */
    IGNORE("ignore", 1),

    /**
     * Validation failed with a non-critical issue.
     */
    WARNING("warning", 2),

    /**
     * Validation failed with a critical issue.
     */
    CRITICAL("critical", 3);

    private final String mId;

    /**
     * Severity order comes from this weight, not from declaration order. A higher weight means
     * more severe.
     */
    private final int mWeight;

    ValidationSeverity(String id, int weight) {
        mId = id;
        mWeight = weight;
        // Each constant registers its id while the enum class initializes, which is what lets
        // decode find it by its encoded form.
        CodecProvider.getCodec().getEncoder().encode(ValidationSeverity.class, id, this);
    }

    /**
     * Decodes ValidationSeverity from String.
     *
     * @param encodedForm ValidationSeverity in encoded form
     *
     * @return Decoded ValidationSeverity.
     */
    public static ValidationSeverity decode(String encodedForm) {
        return CodecProvider.getCodec().getEncoder().decode(ValidationSeverity.class, encodedForm,
                ValidationSeverity.class);
    }

    /**
     * Encodes ValidationSeverity instance to String.
     *
     * @return ValidationSeverity instance in encoded form.
     */
    public String encode() {
        return mId;
    }

    /**
     * Determines if the current instance of ValidationSeverity is more severe than the
     * provided instance of ValidationSeverity.
     *
     * @param severity ValidationSeverity instance to compare
     *
     * @return {@code true} if the current instance of ValidationSeverity is more severe than the
     * provided instance of ValidationSeverity else {@code false}.
     */
    public boolean isMoreSevere(ValidationSeverity severity) {
        // The comparison is strict, so equal severities give false. Weights are 1 to 3, so the
        // subtraction cannot overflow; e.g. CRITICAL against WARNING gives 3 - 2 = 1, which is
        // true.
        return mWeight - severity.mWeight > 0;
    }
}
