/*
 * Wraps a trust manager from the validator library so that server certificates that fail
 * validation can still be accepted, depending on warning severity and certificate exemptions. The
 * constructor builds the delegate from the PKIX profile's default trust store, the host address
 * and a shared static validator engine factory. Client checks and accepted issuers pass straight
 * through to the delegate. The builder's handler asks isExempted, which connects to an exemption
 * service, queries it and disconnects. checkServerTrusted rates any remaining failure with
 * CertWarningSeverity and rethrows it unless that rating and the host's exemption mode tolerate
 * it.
 */
package app.ssl;

import android.content.Context;
import android.util.AndroidRuntimeException;

import app.common.AppLogger;

import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ProfileType;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidatorEngineFactory;
import com.garrobex.security.trustmgr.jca.BBTrustManagerBuilder;
import com.garrobex.security.trustmgr.jca.BBTrustManagerHandler;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;
import com.garrobex.security.trustmgr.jca.CertificateValidationException;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

public class ExtendedTrustManager implements X509TrustManager {

    private X509TrustManager delegateTrustManager;

    /**
     * These executors reach the validator engine factory only when this instance is the one that
     * creates it.
     */
    private Executor shortTaskExecutor = ValidatorEngineFactory.DEFAULT_SHORT_TASK_EXECUTOR;
    private Executor longTaskExecutor = ValidatorEngineFactory.DEFAULT_LONG_TASK_EXECUTOR;
    /**
     * Never reassigned in this class, so the builder always receives null.
     */
    private Date validationDate = null;
    private KeyStore trustStore = null;
    /**
     * Static, so the factory built by the first instance, with that instance's context and
     * executors, is reused by every later instance.
     */
    private static ValidatorEngineFactory validatorEngineFactory = null;
    private BBTrustManagerBuilder trustManagerBuilder = null;
    private Context context = null;
    private HostAuth hostAuth = null;

    public ExtendedTrustManager (Context context, HostAuth hostAuth) {
        this.context = context;
        this.hostAuth = hostAuth;
        // Runs inside the constructor, so hostAuth must already be non-null because
        // initTrustManager reads hostAuth.address.
        this.initTrustManager();
    }

    private void initTrustManager() {
        if (validatorEngineFactory == null) {
            /*
             * Init ValidatorEngineFactory if it doesn't exist yet
             */
            validatorEngineFactory = ValidatorEngineFactory.getInstance(context, shortTaskExecutor, longTaskExecutor,
                    new ProfileType[] {ProfileType.PKIX, ProfileType.BLACKLIST});
        }

        try {
            /*
             * Load the Trust Manager using the default KeyStore
             */
            trustStore = new PkixProfile().getDefaultTrustStore(); // setup trustStore

            AppLogger.debug("ExtBBX509TrustManager", "trustStore: %s", trustStore.getProvider().getName());

            trustManagerBuilder = new BBTrustManagerBuilder(trustStore);

            // The server identity is set only when an address is present; otherwise the builder
            // gets no expected peer name.
            if (hostAuth.address != null) {
                trustManagerBuilder.setServerIdentity(new PeerIdentity(PeerIdentity.Type.DNS, hostAuth.address));
            }

            trustManagerBuilder.setDate(validationDate);
            trustManagerBuilder.setCertificateValidatorFactory(validatorEngineFactory);
            trustManagerBuilder.setTimeout(20, TimeUnit.SECONDS);

            // The builder is given this handler, and its answer for each ValidationResult comes
            // from isExempted.
            trustManagerBuilder.setHandler(new BBTrustManagerHandler() {
                @Override
                public boolean allow(ValidationResult validationResult) {
                    return isExempted(validationResult);
                }
            });

            delegateTrustManager = trustManagerBuilder.buildX509TrustManager();

        } catch (CertificateException e) {
            AppLogger.errorWithCause("ExtBBX509TrustManager", e, "Default truststore failed");
        }
    }

    private boolean isExempted(ValidationResult validationResult) {
        CertificateScope scope = null;
        boolean exists = false;

        /*
        * Try to get certificate exemption service and use it to query
        * for the provided scope and validation result.
        */

        scope = new CertificateScope(hostAuth.getPrimaryScope(), validationResult);

        // Mode 0 turns off exemption lookups, so no service connection is made.
        if (hostAuth.certificateExemptionMode == 0) {
            return false;
        }

        CertificateExemptionManager certExemptionManager = null;
        try {
            // Only AndroidRuntimeException is caught here; it is logged and counted as not
            // exempted.
            certExemptionManager = CertificateExemptionManagerFactory.getService(context);
        } catch (AndroidRuntimeException e) {
            AppLogger.warnWithCause("ExtBBX509TrustManager", e, "Exception instantiating CertExemption Service");
            return false;
        }
        certExemptionManager.connect();
        // Any status other than CONNECTED after connect() counts as not exempted and returns
        // without calling disconnect().
        if (certExemptionManager.getConnectionStatus() != CertificateExemptionManagerConnectionStatus.CONNECTED) {
            AppLogger.warn("ExtBBX509TrustManager", "CertificateExemption Service connection failed");
            return false;
        }
        try {
            exists = certExemptionManager.exists(scope, validationResult);
        } catch (CertificateExemptionManagerException e) {
            AppLogger.warnWithCause("ExtBBX509TrustManager", e, "Checking exemption failed");
            exists = false;
        }
        certExemptionManager.disconnect();
        // A failed disconnect is only logged and does not change the result.
        if (certExemptionManager.getConnectionStatus() != CertificateExemptionManagerConnectionStatus.DISCONNECTED) {
            AppLogger.warn("ExtBBX509TrustManager", "CertificateExemption Service connection failed");
        }

        if (exists == true) {
            AppLogger.debug("ExtBBX509TrustManager", "Certificate Exemption exists for %s", hostAuth.address);
        }
        else {
            AppLogger.debug("ExtBBX509TrustManager", "Certificate Exemption doesn't exist for %s", hostAuth.address);
        }
        return exists; // exemption exists, cert is trusted
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        AppLogger.debug("ExtBBX509TrustManager", "checkClientTrusted Using ExtBBX509TrustManager");

        try {
            // Only CertificateValidationException is caught so that its result can be logged; it
            // is rethrown unchanged, and other CertificateExceptions propagate untouched.
            delegateTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateValidationException e) {
            AppLogger.debugWithCause("ExtBBX509TrustManager", e, "checkClientTrusted Failed: %s ", e.getValidationResult());
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Starts true so that every path that does not reach a tolerated severity rethrows: a null
        // validation result, a null hostAuth, or a level of 0 or 3.
        boolean criticalFailure = true;
    	
        AppLogger.debug("ExtBBX509TrustManager", "checkServerTrusted Using ExtBBX509TrustManager");

        try {
        	// do the server trust check
            delegateTrustManager.checkServerTrusted(chain, authType); 
        } catch (CertificateValidationException e) {

            // Other CertificateException types are not caught here and go straight to the caller.
            ValidationResult validationResult = BBTrustManagerUtil.getValidationResult(e);
            if (validationResult != null) {
                AppLogger.error("ExtBBX509TrustManager", "checkServerTrusted Failed with %s", validationResult.getCommonWarnings().toString());
                CertWarningSeverity certWarningSeverity = new CertWarningSeverity(validationResult.getCommonWarnings());
                // The presented peer identity is read only for logging.
                PeerIdentity peerId = validationResult.getPresentedPeerIdentity();
                if (peerId == null) {
                    AppLogger.info("ExtBBX509TrustManager", "checkServerTrusted TrustManager return NULL peerIdentity");
                } else {
                    AppLogger.debug("ExtBBX509TrustManager", "checkServerTrusted Failed with %s", validationResult.getPresentedPeerIdentity().getEncoded());
                }

                if (hostAuth != null) {
                    // Level 1 is always tolerated, while 2 is tolerated only with exemption mode
                    // 2; for example, a lone PKIX_INVALID_NAME warning rates 2, so it rethrows
                    // under mode 1 but returns normally under mode 2.
                    switch (certWarningSeverity.getHighestSeverity()) {
                        case 1:
                            criticalFailure = false;
                            break;
                        case 2:
                            // severity 2 is only tolerated with exemption mode 2
                            criticalFailure = false;

                            if (hostAuth.certificateExemptionMode != 2) {
                                criticalFailure = true;
                            }
                            break;
                        default:
                            criticalFailure = true;
                            break;
                    }
                }
            }
            // A tolerated failure returns normally, which the caller of an X509TrustManager takes
            // to mean the chain is trusted.
            if (criticalFailure == true) {
                AppLogger.debug("ExtBBX509TrustManager", "Critical validation error");
            	throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        AppLogger.debug("ExtBBX509TrustManager", "getAcceptedIssuers Using ExtBBX509TrustManager");
        // Depends on initTrustManager having built the delegate.
        return delegateTrustManager.getAcceptedIssuers();
    }
}
