package com.garrobex.security.trustmgr.pkic;

import android.util.Log;

import com.garrobex.security.sb.pkic.TpCertValidator;
import com.garrobex.security.sb.pkic.TpCertValidatorResult;
import com.garrobex.security.sb.pkic.TpStore;
import com.garrobex.security.sb.pkic.TpX509CertCollection;
import com.garrobex.security.sb.pkic.TpX509CertKeyStore;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.FutureResultImpl;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixProperties;
import com.garrobex.security.trustmgr.internal.PkixWarning;
import com.garrobex.security.trustmgr.internal.ProfileResultMap;
import com.garrobex.security.trustmgr.internal.ValidationResults;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * This certificate validator provides a Trust Manager implementation {@link Validator}
 * which established trust relationships using the PKI-C
 * certificate path validation algorithm.
 */
class PkicValidator extends AbstractValidator
{
    /**
     * Tag for the log entry written when PKI-C reports warning bits that no table entry covers.
     */
    private static final String LOG_TAG = "certmgr:trustmgr:PkicValidator";

    /**
     * An item in the conversion list for translating PKI-C warnings into PKIX warnings.
     */
    private static class TpWarning {
        /**
         * Constructor.
         * @param tpType the PKI-C warning code
         * @param pkixType the corresponding PKIX warning code
         */
        TpWarning(long tpType, PkixWarning.PkixWarningType pkixType) {
            this.tpType = tpType;
            this.pkixType = pkixType;
        }

        final long tpType;
        final PkixWarning.PkixWarningType pkixType;
    }

    /**
     * A PKI-C warning for the specified warning code is wrapped in a
     * {@link PkixWarning} with the indicated warning type.
     * <p>
     * Several PKI-C warnings may map to the same PKIX warning type.
     */
    private static final TpWarning[] TP_WARN_LIST;

    /**
     * Builds the bit-to-type table once, when the class loads. The local type is set to WARN in
     * the first entry, so every entry that passes type maps to the generic WARN. Only 1024, 512
     * and 16 get a specific type.
     */
    static
    {
        PkixWarning.PkixWarningType type;

        // Every tpType is a single bit, so the entry order decides only the order of the produced
        // warnings, not which warnings are found. Add a new PKI-C bit here, or it ends up in the
        // "Unhandled" catch-all.
        TP_WARN_LIST = new TpWarning[] {
                new TpWarning(2L, (type = PkixWarning.PkixWarningType.WARN)),
                new TpWarning(4L, type),
                new TpWarning(8L, type),
                new TpWarning(64L, type),
                new TpWarning(32L, type),
                new TpWarning(128L, type),
                new TpWarning(256L, type),
                new TpWarning(1024L, PkixWarning.PkixWarningType.WARN_INVALID_SIGNATURE),
                new TpWarning(65536L, type),
                new TpWarning(131072L, type),
                new TpWarning(512L, PkixWarning.PkixWarningType.WARN_UNTRUSTED),
                new TpWarning(16L, PkixWarning.PkixWarningType.WARN_INVALID_TIME_PERIOD),
        };
    }

    /**
     * Declares PkixProfile as the profile type this validator handles; validateByCert fails
     * without one.
     */
    PkicValidator()
    {
        addSupportedProfileType(PkixProfile.class);
    }

    /**
     * This method constructs a {@link CertPath} instance representing the validated
     * certificate path based upon the contents of the {@link TpCertValidatorResult} returned by
     * the {@link TpCertValidator#validateByCert TpCertValidator.validateByCert()} API.
     * 
     * @param result the results of the PKI-C validation call.
     * 
     * @return the validated certificate path
     */
    private CertPath parseCertPath(TpCertValidatorResult result) throws InternalTrustException
    {
        CertificateFactory cf;
        
        try {
            cf = CertificateFactory.getInstance("X.509");
        }
        catch (CertificateException e)
        {
            throw new InternalTrustException("Failed to initialize certificate factory", e);
        }

        // Each element is the encoded form of one certificate. List order is kept in the CertPath,
        // and parseWarnings relies on that order matching getWarningsPerCert().
        byte[][] chain = result.getCertChain();
        // An empty chain is treated as a failure, so a successful return always yields a path with
        // at least one certificate.
        if (chain.length == 0)
            throw new InternalTrustException("PKIC provided an empty cert chain");
        
        // One undecodable certificate aborts the whole path; entries are never skipped.
        List<Certificate> certs = new ArrayList<>();
        for (byte[] certData : chain)
        {
            // Convert the cert data to a certificate instance
            Certificate cert;        
            try {
                cert = cf.generateCertificate(
                                new ByteArrayInputStream(certData) );
            }
            catch (CertificateException e)
            {
                throw new InternalTrustException("Failed to generate certificate", e);
            }
            
            certs.add(cert);
        }
        
        try {
            return cf.generateCertPath(certs);
        }
        catch (CertificateException e)
        {
            throw new InternalTrustException("Failed to generate a cert path", e);
        }
    }
    
    /**
     * This method converts the specified PKI-C error flags into
     * a list of corresponding {@link PkixWarning} instances.
     * @param flags one or more warning flags to be converted in the
     * form of a bit mask.
     * 
     * @return the list of warnings representing the mapped warning flags.
     */
    private List<PkixWarning> parseTpWarnings(long flags)
    {
        // Example: flags 0x412 (1024 + 16 + 2) yield three warnings in table order: WARN for 2,
        // WARN_INVALID_SIGNATURE for 1024 and WARN_INVALID_TIME_PERIOD for 16. Nothing remains.
        List<PkixWarning> warnings = new ArrayList<>();

        long remainingFlags = flags;

        for (TpWarning tpWarn : TP_WARN_LIST)
            remainingFlags = parseTpWarnings(tpWarn.tpType, remainingFlags, tpWarn.pkixType, warnings);

        // Bits not in the table are still reported as one generic WARN carrying the leftover mask,
        // e.g. flags 0x1001 give "Unhandled PKI-C warnings: 0x1001". An unknown flag is never
        // dropped silently.
        if (remainingFlags != 0) {
            Log.i(LOG_TAG, "Unhandled PKI-C warnings: 0x" + Long.toHexString(remainingFlags));
            warnings.add(new PkixWarning(PkixWarning.PkixWarningType.WARN,
                    "Unhandled PKI-C warnings: 0x" + Long.toHexString(remainingFlags)));
        }

        return warnings;
    }
    
    /**
     * Utility method to convert the general certificate respectively
     * path warnings returned with a successful PKI-C certificate path
     * validation into a corresponding set of {@link PkixWarning} instances.
     * 
     * @param path the validated certificate path.
     * @param result the validation results returned by PKI-C.
     * 
     * @return the structured ValidationResults reflecting all the warnings
     * noted by PKI-C for the entire certificate path as well as for individual
     * certificates.
     */
    private ValidationResults parseWarnings(
            CertPath path,
            TpCertValidatorResult result) throws InternalTrustException
    {
        // Path-wide flags become path issues. The i-th per-certificate mask is attached to the
        // i-th certificate of path.
        ValidationResults results = new ValidationResults();
        
        // Path-wide warnings
        results.addPathIssues(parseTpWarnings(result.getCollectiveWarnings()));
        
        List<? extends Certificate> certs = path.getCertificates();
        
        // A length mismatch would attach warnings to the wrong certificates, so it fails instead
        // of truncating.
        long[] certWarnings = result.getWarningsPerCert();
        
        // Sanity check
        if (certWarnings.length != certs.size())
            throw new InternalTrustException("Invalid certificate warning array length");
        
        // Extract the warnings specific to each entry in the certificate path
        for (int i = 0; i < certWarnings.length; ++i)
            results.addCertIssues(certs.get(i), parseTpWarnings(certWarnings[i]));
        
        return results;
    }
    
    /**
     * This is the meat of the certification path validation process.  This method will
     * construct the validation inputs and invoke the PKI-C certificate path validation
     * API.  The returned result will be evaluated, parsed and used to modify the context
     * state.
     * 
     * @param context the context used during the validation process, which carries the
     *      certificate to validate, the warnings map and the executors.
     *      <p>
     *      It is expected that the certificate and the {@link PkixProfile validation profile}
     *      are always non-null.  Any failure of the PKI-C validation or of processing its
     *      response, e.g. parse/format errors, will result in an
     *      {@link InternalTrustException} being thrown.
     *      <p>
     *      This method will add the validated certificate path to the context.
     */
    private void validateByCert(ValidationContext context) throws InternalTrustException
    {
        // The PKIX profile should always be filled in.
        PkixProfile profile = getProfile(PkixProfile.class);
        
        if (profile == null)
            throw new InternalTrustException("Missing PKIX profile");

        Certificate certRaw = context.get(ValidationContext.CERT);
        
        // PKI-C accepts only X.509 certificates.
        if (certRaw instanceof X509Certificate == false)
            throw new InternalTrustException(
                "Unsupported certificate type: " + certRaw.getType());
        
        X509Certificate cert = (X509Certificate) certRaw;
        
        // Retrieve the application provided reference date 
        Date refDate = profile.getReferenceDate();
        
        // With no reference date in the profile, the path is checked against the time at which the
        // worker thread runs.
        if (refDate == null)
            refDate = new Date();

        // The validation output
        TpCertValidatorResult result;

        KeyStore store = profile.getTrustStore();
        boolean isDefaultTrustStore = false;
        // Falls back to the default trust store when none is configured. The flag records that the
        // fallback was used and is handed to the trust store wrapper.
        if ( store == null ) {
            try {
                store = profile.getDefaultTrustStore();
                isDefaultTrustStore = true;
            }
            catch ( CertificateException e )
            {
                throw new InternalTrustException(
                        "Failed to initialize default trust store", e);
            }
        }

        // Prepare the certificate path and trust store input structures.
        TpStore[] trustStores = { new TpX509CertKeyStore(store, cert, isDefaultTrustStore) };
        
        // Slot 0 always holds the application intermediates, possibly as an empty collection. Slot
        // 1 stays null unless an intermediate key store is configured, so PKI-C can receive a null
        // entry.
        TpStore[] intermediateStores = new TpStore[2];
        
        // Add application provided certificate intermediates (if any)
        TpX509CertCollection otherCerts = new TpX509CertCollection();
        
        // A non-X.509 intermediate aborts the whole validation rather than being skipped.
        for (Certificate certElm : profile.getIntermediateCertificates())
        {
            // PKI-C supports only X509 certificates
            if (certElm instanceof X509Certificate == false)
                throw new InternalTrustException(
                    "Unsupported intermediate certificate type: " + certElm.getType());
            
            X509Certificate intermediateCert = (X509Certificate) certElm;
            
            otherCerts.addCert(intermediateCert);
        }
        
        intermediateStores[0] = otherCerts;
        
        // Add application provided key stores (if any)
        store = profile.getIntermediateStore();
        
        // store is reused here; the trust store was already wrapped above, so reassigning it does
        // not affect trustStores.
        if (store != null)
            intermediateStores[1] = new TpX509CertKeyStore(store);

        // Begin the validation process
        try
        {
            // A new TpCertValidator per call, so no validator object is shared between
            // validations.
            TpCertValidator validator = new TpCertValidator();
            result = validator.validateByCert(
                    cert, trustStores, intermediateStores, refDate);
        }
        catch (CertificateException e)
        {
            throw new InternalTrustException("Failed to invoke PKIC validator", e);
        }

        // If the result cannot be processed, throw an exception.
        if (result.getRetCode() != 0)
            throw new InternalTrustException("Failed to invoke PKIC validator: rc = "
                    + result.getRetCode() + " error = " + result.getErrMsg());
        
        // Construct the CertPath instance using the raw certificate data provided by PKI-C.
        CertPath chain = parseCertPath(result);

        // Update the context with the constructed certificate chain
        context.add(PkixProperties.certPath, chain);

        // Wrap the warnings into corresponding PkixWarning instances
        ValidationResults warnings = parseWarnings(chain, result);
        
        // Return the warnings
        ProfileResultMap warningMap =
                context.get(ValidationContext.WARNINGS);
        
        // Reached only when PKI-C returned rc 0 and both the chain and the warnings parsed. PKI-C
        // warnings never fail validation here; they are only recorded. The certPath entry is added
        // before warnings are parsed, so a warning parse failure still leaves it in the context.
        warningMap.addResult(PkixProfile.class, warnings);
    }

    /**
     * Concrete implementation of the work performed by the certificate chain path building
     * validator worker object, a Runnable executed by the context described executor.
     */
    private class Worker implements Runnable
    {
        /** the context being used for the validation operation */
        private final ValidationContext mContext;
        
        /** the future result completed by this worker */
        private final FutureResultImpl<Void> mResultRef;
        
        Worker(ValidationContext context, FutureResultImpl<Void> resultRef)
        {
            mContext = context;
            mResultRef = resultRef;
        }
        
        @Override
        public void run()
        {
            try
            {
                // If the future is already done when the executor runs this task, validation is
                // skipped and the context is left unchanged.
                if (mResultRef.isDone())
                    return;
                
                validateByCert(mContext);
                
                // Success carries no value; the results are the certPath and warning entries in
                // the context.
                mResultRef.setResult(null);
            }
            catch (InternalTrustException e)
            {
                // run() executes on the executor's thread, so failures are delivered through the
                // future instead of being thrown.
                mResultRef.setFailure(e);
            }
            catch (RuntimeException e)
            {
                mResultRef.setFailure(new InternalTrustException("PKIC validation failed", e));
            }
        }
    }

    /**
     * Preconditions: the context holds CERT and no certPath yet, so the path added later is the
     * one from this run.
     */
    @Override
    public FutureResult<Void> validate(ValidationContext context) throws InternalTrustException
    {
        // An existing certificate path field should not exist in the context dictionary.
        if (context.contains(PkixProperties.certPath))
            throw new InternalTrustException("Certificate path already exists");
        
        if (context.contains(ValidationContext.CERT) == false)
            throw new InternalTrustException("Unsupported validation mode");
        
        // The future completes asynchronously; callers must wait on it before reading certPath or
        // the warnings from the context.
        FutureResultImpl<Void> resultRef = new FutureResultImpl<>();
        
        // Fire off the cert-based path builder task.
        Worker worker = new Worker(context, resultRef);
        
        Executor executor = context.get(ValidationContext.SHORT_TASK_EXECUTOR);
        
        executor.execute(worker);
        
        return resultRef;
    }
    
    /**
     * This method will test for the bit-mask warning type against
     * the sum of the bit-masks types remaining to be processed in a
     * given iteration.  If the specified bit-mask is found it will
     * be added to the results list and the specified
     * {@link PkixWarning.PkixWarningType} will be marked on the result. 
     * @param tpFlag a PKI-C specified warning value in the form of
     *      a bit-mask (one can or the bit-masks to obtain the result code).
     * @param remainingFlags the sum of all the bit-masks remaining to be
     *      processed.
     * @param pkixType the PkixWarning type to specify in the new result
     * @param results the list to enumerate with the PkixWarning object
     *      counter-part constructed from the values provided.
     * 
     * @return the bit-mask with the specified flag cleared (if found).
     */
    private long parseTpWarnings(
            long tpFlag,
            long remainingFlags,
            PkixWarning.PkixWarningType pkixType,
            List<PkixWarning> results)
    {
        // A flag matches only when all of its bits are set, and it is then cleared. Example:
        // tpFlag 16 with remaining 0x12 adds one warning and returns 0x2.
        long uncheckedFlags = remainingFlags;
        
        // Check if the specified flag is present in the warning flags as
        // returned by the PKI-C API
        if ((tpFlag & uncheckedFlags) == tpFlag)
        {
            results.add(new PkixWarning(pkixType,
                    "PKI-C warning: 0x" + Long.toHexString(tpFlag)));
            
            // Remove the flag from the set in order to track what was processed
            uncheckedFlags &= ~tpFlag;
        }

        return uncheckedFlags;
    }
}
