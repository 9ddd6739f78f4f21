package com.garrobex.security.trustmgr.internal;

import java.util.Collection;
import java.util.List;

/**
 * Represents a single issue reported by the certificate validation pipeline.
 */
public interface ValidationIssue {
    Enum<?> getType();

    List<String> getMessages();

    /**
     * Appends messages. Callers use it to fold same-type issues into one.
     */
    void addMessages(Collection<String> messages);
}
