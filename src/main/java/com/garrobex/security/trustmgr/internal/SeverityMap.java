package com.garrobex.security.trustmgr.internal;

import android.util.Pair;

import com.garrobex.security.trustmgr.ValidationSeverity;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link SeverityPolicy} which relies on a property-like map to assess the
 * severity of any issue.
 */
public class SeverityMap implements SeverityPolicy {
    private final ValidationSeverity defaultSeverity;
    /**
     * The key is the issue class paired with its type enum. Pair equality compares both parts, so
     * the class must match exactly.
     */
    private final Map<Pair<Class, Enum>, ValidationSeverity> severityMap;

    /**
     * Constructs an instance using the specified default.
     *
     * @param defaultSeverity is used for all unconfigured cases.
     */
    public SeverityMap(ValidationSeverity defaultSeverity) {
        this.defaultSeverity = defaultSeverity;
        severityMap = new HashMap<>();
    }

    @Override
    public ValidationSeverity severityOf(ValidationIssue issue) {
        // Looks up by runtime class, so a subclass of a configured class gets the default
        // severity.
        return severityFor(issue.getClass(), issue.getType());
    }

    protected ValidationSeverity severityFor(Class<? extends ValidationIssue> type, Enum warningType) {
        ValidationSeverity severity = this.severityMap.get(new Pair(type, warningType));
        return severity == null ? defaultSeverity : severity;
    }

    /**
     * Configures severity for one warning type of one issue class.
     */
    public void setSeverity(Class<? extends ValidationIssue> type, final Enum warningType, ValidationSeverity severity) {
        // A later call for the same class and type replaces the earlier severity.
        severityMap.put(new Pair(type, warningType), severity);
    }
}
