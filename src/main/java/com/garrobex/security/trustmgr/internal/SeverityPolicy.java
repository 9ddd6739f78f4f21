package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.ValidationSeverity;

/**
 * Implemented by logic that assigns {@link com.garrobex.security.trustmgr.ValidationSeverity}
 * to {@link ValidationIssue}s.
 */
public interface SeverityPolicy {
    /**
     * Returns the severity of an issue.
     *
     * @param issue is the issue whose severity is to be assessed.
     * @return the severity of the issue.
     */
    ValidationSeverity severityOf(final ValidationIssue issue);
}
