/*
 * Holds issues for one certificate path, either in a path-wide list or in per-certificate lists
 * keyed by the Certificate's equals and hashCode. Every insertion goes through addIssue, so a list
 * keeps at most one issue per type: a second issue of an existing type has its messages appended
 * to the stored one instead of being added. Issues are stored by reference, so folding messages
 * also changes the object the caller passed in and any other list holding it. Getters return
 * read-only views.
 */
package com.garrobex.security.trustmgr.internal;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects validation issues for a certificate path.
 * Issues are stored either for the whole path or against the certificate they were recorded for.
 */
public class ValidationResults {
    private final List<ValidationIssue> pathIssues = new ArrayList<ValidationIssue>();
    private final Map<Certificate, List<ValidationIssue>> certIssues = new HashMap<Certificate, List<ValidationIssue>>();

    /**
     * Linear scan comparing types with equals; on a match the new issue's messages go onto the
     * existing one and the new issue is dropped. Example: adding STATUS_UNKNOWN with message m2 to
     * a list holding STATUS_UNKNOWN with m1 leaves one issue carrying m1 and m2.
     */
    private void addIssue(ValidationIssue issue, List<ValidationIssue> issues) {
        boolean flag = false;
        if (issues.size() > 0) {
            for (ValidationIssue vi : issues) {
                if (vi.getType().equals(issue.getType())) {
                    vi.addMessages(issue.getMessages());
                    flag = true;
                    break;
                }
            }
        }

        if (!flag) {
            issues.add(issue);
        }
    }

    private void addIssues(List<? extends ValidationIssue> from, List<ValidationIssue> to) {
        for (ValidationIssue vi : from) {
            addIssue(vi, to);
        }
    }

    public void addCertIssue(Certificate cert, ValidationIssue issue) {
        List<ValidationIssue> issues = certIssues.get(cert);
        if (issues == null) {
            issues = new ArrayList<>();
            certIssues.put(cert, issues);
        }
        addIssue(issue, issues);
    }

    /**
     * Null or empty input returns early, so no empty list is created for the certificate.
     */
    public void addCertIssues(Certificate cert, List<? extends ValidationIssue> issues) {
        if(issues == null || issues.isEmpty()) {
            return;
        }

        List<ValidationIssue> target = certIssues.get(cert);
        if (target == null) {
            target = new ArrayList<ValidationIssue>();
            certIssues.put(cert, target);
        }

        addIssues(issues, target);
    }

    public void addPathIssue(ValidationIssue issue) {
        addIssue(issue, pathIssues);
    }

    /**
     * Unlike addCertIssues, a null list is not accepted here.
     */
    public void addPathIssues(List<? extends ValidationIssue> issues) {
        this.addIssues(issues, pathIssues);
    }

    /**
     * Returns a read-only view of the live list, or an empty list when nothing was recorded for
     * the certificate.
     */
    public List<ValidationIssue> getCertIssues(Certificate cert) {
        List<ValidationIssue> issues = certIssues.get(cert);
        if (issues != null) {
            return Collections.unmodifiableList(issues);
        }
        return Collections.emptyList();
    }

    public List<ValidationIssue> getPathIssues() {
        return Collections.unmodifiableList(this.pathIssues);
    }

    /**
     * Folds another instance into this one, path issues first and then each of its certificates,
     * with the same per-type collapsing; the other instance's issue objects become shared with
     * this one.
     */
    public void merge(ValidationResults validationResults) {
        this.addIssues(validationResults.getPathIssues(), this.pathIssues);
        for(Certificate cert : validationResults.certIssues.keySet()) {
            this.addCertIssues(cert, validationResults.getCertIssues(cert));
        }
    }
}
