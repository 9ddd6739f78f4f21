/*
 * Runs PKIX path building and validation for one end-entity certificate through
 * JcaValidationContext, off the calling thread on the context's short-task executor. validate
 * hands a Worker a fresh future; the Worker reads the PkixProfile's trust store, reference date
 * and intermediates, then publishes the cert path and trust anchor into the shared
 * ValidationContext. A failed path does not fail the future: it becomes a PkixWarning stored under
 * PkixProfile in the context's warnings map. Only setup errors and runtime exceptions complete the
 * future with a failure.
 */
package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.DebugInfoWarning;
import com.garrobex.security.trustmgr.internal.FutureResultImpl;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixProperties;
import com.garrobex.security.trustmgr.internal.PkixWarning;
import com.garrobex.security.trustmgr.internal.ProfileResultMap;
import com.garrobex.security.trustmgr.internal.ValidationResults;

import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Set;

class JcaValidator extends AbstractValidator {
    /**
     * Performs one validation and completes the future it was given, with null on success or with
     * an InternalTrustException otherwise.
     */
    private class Worker implements Runnable {
        private final ValidationContext mContext;
        private final FutureResultImpl<Void> mResultRef;

        Worker(ValidationContext context, FutureResultImpl<Void> result) {
            mContext = context;
            mResultRef = result;
        }

        @Override
        public void run() {
            try {
                // If the future is already completed when the executor gets to this task,
                // validation is skipped and the future is left untouched.
                if (mResultRef.isDone()) {
                    return;
                }
                validateByCert(mContext);
                mResultRef.setResult(null);
            } catch (InternalTrustException ex) {
                mResultRef.setFailure(ex);
            } catch (RuntimeException ex) {
                // Runtime exceptions, such as the NullPointerException JcaValidationContext throws
                // for a missing entity certificate, are wrapped so the future's failure is always
                // an InternalTrustException.
                mResultRef.setFailure(new InternalTrustException("JCA validation failed", ex));
            }
        }
    }

    /**
     * Only PkixProfile is registered; validateByCert fetches that profile and fails if it is
     * absent.
     */
    JcaValidator() {
        addSupportedProfileType(PkixProfile.class);
    }

    /**
     * Walks the cause chain starting with ex itself and returns the first throwable of errType, or
     * null if none. For a chain CertificateException, then CertPathValidatorException, then
     * CertificateExpiredException, the third element is returned.
     */
    private static <T> T getRootCause(Throwable ex, Class<T> errType) {
        T ret = null;
        while (ret == null && ex != null) {
            if (errType.isInstance(ex)) {
                ret = errType.cast(ex);
            }
            ex = ex.getCause();
        }
        return ret;
    }

    /**
     * Turns a path failure into exactly one warning, checked in fixed priority: expired, then not
     * yet valid (both WARN_INVALID_TIME_PERIOD), then parsing, then encoding (both ERROR). The
     * first match wins even if a later type is also in the chain; anything else becomes a generic
     * WARN carrying ex's own text. A null ex means the path validated and nothing is recorded.
     */
    private void parseValidationException(
            CertificateException ex, ProfileResultMap results) {
        if (ex == null) {
            return;
        }

        DebugInfoWarning warn = null;

        CertificateExpiredException expiredEx =
                getRootCause(ex, CertificateExpiredException.class);
        if (expiredEx != null) {
            warn = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_TIME_PERIOD);
            warn.addDebugInfo(expiredEx.toString());
        } else {
            CertificateNotYetValidException notYetValidEx =
                    getRootCause(ex, CertificateNotYetValidException.class);
            if (notYetValidEx != null) {
                warn = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_TIME_PERIOD);
                warn.addDebugInfo(notYetValidEx.toString());
            } else {
                CertificateParsingException parsingEx =
                        getRootCause(ex, CertificateParsingException.class);
                if (parsingEx != null) {
                    warn = new PkixWarning(PkixWarning.PkixWarningType.ERROR);
                    warn.addDebugInfo(parsingEx.toString());
                } else {
                    CertificateEncodingException encodingEx =
                            getRootCause(ex, CertificateEncodingException.class);
                    if (encodingEx != null) {
                        warn = new PkixWarning(PkixWarning.PkixWarningType.ERROR);
                        warn.addDebugInfo(encodingEx.toString());
                    }
                }
            }
        }
        if (warn == null) {
            warn = new PkixWarning(PkixWarning.PkixWarningType.WARN);
            warn.addDebugInfo(ex.toString());
        }
        // The warning goes into a new ValidationResults filed under PkixProfile.
        ValidationResults validationResults = new ValidationResults();
        validationResults.addPathIssue(warn);
        results.addResult(PkixProfile.class, validationResults);
    }

    private void validateByCert(ValidationContext vctx) throws InternalTrustException {
        PkixProfile pkixProfile = getProfile(PkixProfile.class);
        if (pkixProfile == null) {
            throw new InternalTrustException("missing pkix profile");
        }
        // validate only starts a Worker when CERT is present in the context.
        Certificate entityCert = vctx.get(ValidationContext.CERT);

        JcaValidationContext jcaCtx = new JcaValidationContext();

        // The profile's own store takes precedence over its default; JcaValidationContext's lazily
        // created store would only be used if both are null.
        KeyStore trustStore = pkixProfile.getTrustStore();
        if (trustStore == null) {
            try {
                trustStore = pkixProfile.getDefaultTrustStore();
            } catch (CertificateException ex) {
                throw new InternalTrustException("Failed to initialize default trust store", ex);
            }
        }
        jcaCtx.setTrustStore(trustStore);
        jcaCtx.setReferenceDate(pkixProfile.getReferenceDate());

        Set<Certificate> chainCerts = pkixProfile.getIntermediateCertificates();
        // A null array is accepted by JcaValidationContext.validate, in which case only the entity
        // certificate is offered to the path builder.
        Certificate[] intermediates = null;
        if (chainCerts != null) {
            intermediates = chainCerts.toArray(new Certificate[chainCerts.size()]);
        }
        CertPath certPath = null;
        TrustAnchor trustAnchor = null;
        CertificateException pathEx = null;

        // The failure is kept rather than thrown so that the cert path and anchor properties are
        // still published below.
        try {
            JcaValidationContext.Result result =
                    jcaCtx.validate(entityCert, intermediates);
            certPath = result.getCertPath();
            trustAnchor = result.getTrustAnchor();
        } catch (CertificateException ex) {
            pathEx = ex;
        }
        // On failure a one-element X.509 path holding just the entity certificate is published and
        // trustAnchor stays null, so later steps always find a certPath property.
        if (certPath == null) {
            try {
                certPath = CertificateFactory.getInstance("X.509")
                        .generateCertPath(Arrays.asList(entityCert));
            } catch (CertificateException cex) {
                throw new InternalTrustException("Failed to initialize certificate path", cex);
            }
        }
        vctx.add(PkixProperties.certPath, certPath);
        vctx.add(PkixProperties.trustAnchor, trustAnchor);

        parseValidationException(pathEx, vctx.get(ValidationContext.WARNINGS));
    }

    @Override
    public FutureResult<Void> validate(ValidationContext vctx) throws InternalTrustException {
        // A context that already carries a cert path is refused; only the single-certificate mode
        // is handled, and the future is returned before the Worker has run.
        if (vctx.contains(PkixProperties.certPath)) {
            throw new UnsupportedOperationException();
        } else if (vctx.contains(ValidationContext.CERT)) {
            FutureResultImpl<Void> resultRef = new FutureResultImpl<>();
            Worker worker = new Worker(vctx, resultRef);
            vctx.get(ValidationContext.SHORT_TASK_EXECUTOR).execute(worker);
            return resultRef;
        } else {
            throw new InternalTrustException("Unsupported validation mode");
        }
    }
}
