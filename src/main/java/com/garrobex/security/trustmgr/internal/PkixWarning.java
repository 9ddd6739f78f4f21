/*
 * A PKIX validation warning tagged with one PkixWarningType. The two-argument constructor also
 * records the given text as debug information on the warning.
 */
package com.garrobex.security.trustmgr.internal;

public class PkixWarning extends DebugInfoWarning {
    private final PkixWarningType type;

    public PkixWarning(PkixWarningType type) {
        this.type = type;
    }

    public PkixWarning(PkixWarningType type, String info) {
        this(type);
        addDebugInfo(info);
    }

    @Override
    public PkixWarningType getType() {
        return type;
    }

    /**
     * WARN and ERROR are the generic kinds; WarningTypeMapper maps both of them to PKIX_WARN.
     */
    public enum PkixWarningType {
        WARN_INVALID_TIME_PERIOD,
        WARN_UNTRUSTED,
        WARN_INVALID_USAGE,
        WARN_INVALID_NAME,
        WARN_INVALID_SIGNATURE,
        WARN,
        ERROR
    }
}
