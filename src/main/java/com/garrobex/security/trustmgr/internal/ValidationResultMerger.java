/*
 * Combines OCSP and CRL revocation issues for a certificate path into one ValidationResults.
 * mergeChain gives the first certificate of the path a pairwise merge that looks up the first OCSP
 * issue and the first CRL issue in a fixed matrix, while every other certificate keeps its CRL
 * issues, and all of these are also added as path issues. mergeFull instead merges path issues and
 * each certificate's issues by collapsing duplicates per type and keeping only the five revocation
 * types in a fixed order. The matrix is filled once in a static block and only read afterwards.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.ValidationException;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import static com.garrobex.security.trustmgr.internal.TypedWarning.WarningType.ERROR;
import static com.garrobex.security.trustmgr.internal.TypedWarning.WarningType.OCSP_NO_CERT_URL;
import static com.garrobex.security.trustmgr.internal.TypedWarning.WarningType.STATUS_REVOKED;
import static com.garrobex.security.trustmgr.internal.TypedWarning.WarningType.STATUS_UNKNOWN;
import static com.garrobex.security.trustmgr.internal.TypedWarning.WarningType.WARNING_SERVER_UNAVAILABLE;

/**
 * Performs merging of {@link ValidationIssue}s.
 */
public class ValidationResultMerger {
    /*
     * Merge matrix indexed by the ordinals of the OCSP and CRL statuses.
     */
    private static final int statusCount = TypedWarning.WarningType.values().length;
    /**
     * Sized for every WarningType but filled only for the five revocation types; other cells stay
     * null and make mergeOcspCrl throw. The table is symmetric and ranks STATUS_REVOKED over
     * STATUS_UNKNOWN over WARNING_SERVER_UNAVAILABLE over OCSP_NO_CERT_URL over ERROR, so each
     * cell holds the higher-ranked of its row and column.
     */
    private static final TypedWarning.WarningType[][] mergeMatrix = new TypedWarning.WarningType[statusCount][statusCount];
    private static final int revokedOrdinal = STATUS_REVOKED.ordinal();
    private static final int unknownOrdinal = STATUS_UNKNOWN.ordinal();
    private static final int warnUnavailableOrdinal = WARNING_SERVER_UNAVAILABLE.ordinal();
    private static final int errorOrdinal = ERROR.ordinal();
    private static final int noCertUrlOrdinal = OCSP_NO_CERT_URL.ordinal();

    static {
        // Rows are the OCSP status and columns the CRL status; for example OCSP OCSP_NO_CERT_URL
        // with CRL WARNING_SERVER_UNAVAILABLE yields WARNING_SERVER_UNAVAILABLE.
        mergeMatrix[revokedOrdinal][revokedOrdinal] = STATUS_REVOKED;
        mergeMatrix[revokedOrdinal][unknownOrdinal] = STATUS_REVOKED;
        mergeMatrix[revokedOrdinal][noCertUrlOrdinal] = STATUS_REVOKED;
        mergeMatrix[revokedOrdinal][warnUnavailableOrdinal] = STATUS_REVOKED;
        mergeMatrix[revokedOrdinal][errorOrdinal] = STATUS_REVOKED;

        mergeMatrix[unknownOrdinal][revokedOrdinal] = STATUS_REVOKED;
        mergeMatrix[unknownOrdinal][unknownOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[unknownOrdinal][noCertUrlOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[unknownOrdinal][warnUnavailableOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[unknownOrdinal][errorOrdinal] = STATUS_UNKNOWN;

        mergeMatrix[noCertUrlOrdinal][revokedOrdinal] = STATUS_REVOKED;
        mergeMatrix[noCertUrlOrdinal][unknownOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[noCertUrlOrdinal][noCertUrlOrdinal] = OCSP_NO_CERT_URL;
        mergeMatrix[noCertUrlOrdinal][warnUnavailableOrdinal] = WARNING_SERVER_UNAVAILABLE;
        mergeMatrix[noCertUrlOrdinal][errorOrdinal] = OCSP_NO_CERT_URL;

        mergeMatrix[warnUnavailableOrdinal][revokedOrdinal] = STATUS_REVOKED;
        mergeMatrix[warnUnavailableOrdinal][unknownOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[warnUnavailableOrdinal][noCertUrlOrdinal] = WARNING_SERVER_UNAVAILABLE;
        mergeMatrix[warnUnavailableOrdinal][warnUnavailableOrdinal] = WARNING_SERVER_UNAVAILABLE;
        mergeMatrix[warnUnavailableOrdinal][errorOrdinal] = WARNING_SERVER_UNAVAILABLE;

        mergeMatrix[errorOrdinal][revokedOrdinal] = STATUS_REVOKED;
        mergeMatrix[errorOrdinal][unknownOrdinal] = STATUS_UNKNOWN;
        mergeMatrix[errorOrdinal][noCertUrlOrdinal] = OCSP_NO_CERT_URL;
        mergeMatrix[errorOrdinal][warnUnavailableOrdinal] = WARNING_SERVER_UNAVAILABLE;
        mergeMatrix[errorOrdinal][errorOrdinal] = ERROR;
    }

    /**
     * Collapses issues by type: the first issue of a type goes into the map, and later ones of the
     * same type fold their messages into it, so the stored object, which the caller also holds,
     * gains those messages. Null or empty input adds nothing.
     */
    private void collectInto(Collection<ValidationIssue> issues, Map<Object, ValidationIssue> map) {
        if (issues == null || issues.isEmpty()) {
            return;
        }

        for (ValidationIssue vi : issues) {
            ValidationIssue existing = map.get(vi.getType());
            if (existing == null) {
                map.put(vi.getType(), vi);
            } else {
                existing.addMessages(vi.getMessages());
            }
        }
    }

    /**
     * Gathers the messages of only the first issue of each non-empty source, in argument order, so
     * with OCSP then CRL the OCSP messages come first.
     */
    private List<String> collectMessages(List<ValidationIssue>... sources) {
        List<String> messages = new ArrayList<String>();

        for (List<ValidationIssue> source : sources) {
            if (source.isEmpty()) {
                continue;
            }
            messages.addAll(source.get(0).getMessages());
        }
        return messages;
    }

    /**
     * Only the first issue of each list is considered, and the returned list holds at most one
     * newly built TypedWarning.
     */
    @SneakyThrows
    private List<ValidationIssue> mergeOcspCrl(List<ValidationIssue> ocspIssue,
                                               List<ValidationIssue> crlIssue) {
        List<ValidationIssue> merged = new ArrayList<ValidationIssue>(1);

        // A revocation reported by either source wins outright
        if ((!ocspIssue.isEmpty() && ocspIssue.get(0).getType().equals(STATUS_REVOKED)) ||
            (!crlIssue.isEmpty() && crlIssue.get(0).getType().equals(STATUS_REVOKED))) {
            // A revocation from one source is kept even when the other source reported nothing;
            // the new warning carries no messages.
            merged.add(new TypedWarning(STATUS_REVOKED));
            return merged;
        }

        // Without a revocation both sources must have reported something; if either list is empty
        // the result is empty and the other source's status is not carried over.
        if (ocspIssue.isEmpty() || crlIssue.isEmpty()) {
            return merged;
        }

        // The ordinals index the matrix as [OCSP][CRL]; for example OCSP STATUS_UNKNOWN against
        // CRL ERROR reads STATUS_UNKNOWN.
        int ocspType = ocspIssue.get(0).getType().ordinal();
        int crlType = crlIssue.get(0).getType().ordinal();

        if (ocspType >= mergeMatrix.length ||
            crlType >= mergeMatrix[ocspType].length) {
            throw new ValidationException("Element [" + ocspType + "][" + crlType + "] " +
                    "is out of the OCSP+CRL merge matrix' bounds.");
        }

        // A null cell means at least one of the two types is outside the five filled rows and
        // columns, which ends in ValidationException.
        TypedWarning.WarningType merge = mergeMatrix[ocspType][crlType];
        if (merge == null) {
            throw new ValidationException("Element [" + ocspType + "][" + crlType + "] " +
                    "is not defined in the OCSP+CRL merge matrix.");
        }
        DebugInfoWarning issue = new TypedWarning(merge);
        merged.add(issue);

        // Only these three outcomes carry over the source messages; a STATUS_UNKNOWN result gets
        // none.
        switch (merge) {
            case OCSP_NO_CERT_URL:
            case WARNING_SERVER_UNAVAILABLE:
            case ERROR:
                issue.addMessages(collectMessages(ocspIssue, crlIssue));
                break;
            default:
                break;
        }

        return merged;
    }

    /**
     * Collapses both lists by type, the first list's issues going in first so they absorb the
     * messages of the second list's issues of the same type, then emits the five revocation types
     * in the order of the array below; an issue of any other type is left out.
     */
    private List<ValidationIssue> mergeAll(List<ValidationIssue> aIssues,
                                           List<ValidationIssue> bIssues) {
        List<ValidationIssue> mergedIssues = new ArrayList<ValidationIssue>();

        Map<Object, ValidationIssue> collapsed = new HashMap<Object, ValidationIssue>();
        collectInto(aIssues, collapsed);
        collectInto(bIssues, collapsed);

        final TypedWarning.WarningType[] severity = {
                                                        STATUS_REVOKED,
                                                        ERROR,
                                                        WARNING_SERVER_UNAVAILABLE,
                                                        STATUS_UNKNOWN,
                                                        OCSP_NO_CERT_URL
                                                    };

        for (TypedWarning.WarningType s : severity) {
            ValidationIssue vi = collapsed.get(s);
            if (vi != null) {
                mergedIssues.add(vi);
            }
        }

        if(mergedIssues.isEmpty()) {
        }

        return mergedIssues;
    }

    /**
     * Used while merging OCSP and CRL validation results.
     * The leaf certificate gets the merged OCSP and CRL issues, the other
     * certificates keep the CRL issues.
     */
    public ValidationResults mergeChain(CertPath certPath, ValidationResults ocspEntries,
            ValidationResults crlEntries) {
        // Certificates are walked in path order, and index 0 is treated as the leaf.
        ValidationResults merged = new ValidationResults();
        List<? extends Certificate> certificates = certPath.getCertificates();

        for (int index = 0; index < certificates.size(); index++) {
            Certificate cert = certificates.get(index);
            if (index == 0) {
                List<ValidationIssue> prevIssues = ocspEntries.getCertIssues(cert);
                List<ValidationIssue> newIssues = crlEntries.getCertIssues(cert);
                merged.addCertIssues(cert, mergeOcspCrl(prevIssues, newIssues));
                // Each call to mergeOcspCrl builds fresh warning objects, so the leaf's list and
                // the path list hold separate objects rather than one shared issue.
                merged.addPathIssues(mergeOcspCrl(prevIssues, newIssues));
            } else {
                // Non-leaf certificates take CRL issues only, added by reference to both their own
                // list and the path list; a repeated type on the path folds into the first such
                // issue, so that object, also held by an earlier certificate, gathers the later
                // messages.
                merged.addCertIssues(cert, crlEntries.getCertIssues(cert));
                merged.addPathIssues(crlEntries.getCertIssues(cert));
            }
        }

        return merged;
    }

    /**
     * Complete merge of two results, covering path-level issues and the issues
     * of every certificate in the path.
     */
    public ValidationResults mergeFull(CertPath certPath, ValidationResults ocspEntries,
            ValidationResults crlEntries) {
        // Path-level issues go through mergeAll just like each certificate's; a certificate with
        // no issues in either source gets no entry, since addCertIssues skips empty lists.
        ValidationResults merged = new ValidationResults();
        List<ValidationIssue> prevIssues = ocspEntries.getPathIssues();
        List<ValidationIssue> newIssues = crlEntries.getPathIssues();
        merged.addPathIssues(mergeAll(prevIssues, newIssues));

        for (Certificate cert : certPath.getCertificates()) {
            prevIssues = ocspEntries.getCertIssues(cert);
            newIssues = crlEntries.getCertIssues(cert);
            merged.addCertIssues(cert, mergeAll(prevIssues, newIssues));
        }

        return merged;
    }
}
