package com.garrobex.security.secureemail.provider.certificate;

import android.content.Context;

import app.certificate.CertificateStatus;

import common.AppLogger;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.FutureResultException;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationStatus;
import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidatorEngine;
import com.garrobex.security.trustmgr.ValidatorEngineFactory;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

/**
 * Implements PKIX based certificate status checking.
 */
class PkixCertificateChecker extends CertificateStatusChecker {

  /**
   * Creates a new checker for the given certificate data and e-mail address.
   *
   * @param context         The application context.
   * @param certificateData The certificate data to be evaluated.
   * @param emailAddress    The email address of the sender to which the certificate belongs.
   */
  PkixCertificateChecker(final Context context, final byte[] certificateData, final String emailAddress) {
    super(context, certificateData, emailAddress);
  }

  /**
   * Convert from a ValidationStatus to a CertificateStatus.
   *
   * @param validationStatus the validation status value;
   * @return CertificateStatus value
   */
  private static CertificateStatus toCertificateStatus(ValidationStatus validationStatus) {
    // Any status not listed maps to UNKNOWN, which SenderCertHandler reports as 4.
    switch (validationStatus) {
      case TRUSTED:
        return CertificateStatus.CERTIFICATE_STATUS_GOOD;
      case WARNING:
        return CertificateStatus.CERTIFICATE_STATUS_WARNING;
      case CRITICAL:
        return CertificateStatus.CERTIFICATE_STATUS_CRITICAL;
      default:
        return CertificateStatus.CERTIFICATE_STATUS_UNKNOWN;
    }
  }

  /**
   * Convert from a CertificateWarning type to an S/MIME flag.
   *
   * @param type a CertificateWarning type value
   * @return corresponding S/MIME flag
   */
  private static int toSmimeFlags(ValidationWarning.Type type) {
    // Each value is a separate bit, so OR-ing several warnings keeps all of them. Unlisted types
    // add nothing.
    switch (type) {
      case CR_REVOKED:
        return 2;
      case CR_UNCONFIGURED:
        return 16;
      case CR_WARN_SERVER_NOT_AVAILABLE:
        return 32;
      case CR_UNKNOWN:
        return 4;
      default:
        return 0;
    }
  }

  /**
   * Convert from a CertificateWarning type to an trust flag.
   *
   * @param type a CertificateWarning type value
   * @return corresponding trust flag
   */
  private static int toTrustFlags(ValidationWarning.Type type) {
    // Three warning types share 16 and cannot be told apart afterwards. Unlisted types add
    // nothing.
    switch (type) {
      case PKIX_TIME_VALIDITY:
        return 2;
      case PKIX_UNTRUSTED:
        return 4;
      case PKIX_INVALID_SIGNATURE:
        return 8;
      case PKIX_WARN:
      case PKIX_INVALID_NAME:
      case PKIX_INVALID_USAGE:
        return 16;
      default:
        return 0;
    }
  }


  /**
   * Starts PKIX validation of the certificate as an S/MIME peer certificate for the given e-mail address.
   *
   * @return The pending validation result.
   */
  private static FutureResult<ValidationResult> validateWithPkix(Context context, Certificate certificate, String email) {

    final ValidatorEngineFactory factory = ValidatorEngineFactory.getInstance(context);
    final ValidatorEngine ve = factory.createDefaultValidatorEngine();
    final PkixProfile profile = ve.getProfile(PkixProfile.class);

    // The certificate is checked as an S/MIME peer certificate bound to the given e-mail address.
    profile.setCertificateUsageType(CertificateUsageType.SMIME_PEER);
    final PeerIdentity peerId = new PeerIdentity(PeerIdentity.Type.EMAIL_ADDRESS, email);
    profile.setPeerIdentity(peerId);
    ve.addProfile(profile);
    return ve.validate(certificate);
  }

  /**
   * This method triggers a validation attempt and waits for its result. Note: this
   * method blocks, so it should not be called from the UI thread.
   *
   * @return A CertificateStatusResult value.
   */
  private CertificateStatusResult buildStatusResult()
      throws CertificateException, ValidationException, InterruptedException, FutureResultException {
    X509Certificate certificate = parseCertificate(certificateData);
    FutureResult<ValidationResult> future = validateWithPkix(context, certificate, email);
    // The wait is capped at 30 seconds. get() blocks the calling thread for up to that long.
    future.setTimeout(30L, TimeUnit.SECONDS);
    ValidationResult result = future.get();

    int certStatus = 0;
    int trustStatus = 0;

    // Flags from all warnings are OR-ed. For example, CR_REVOKED plus PKIX_UNTRUSTED gives
    // certStatus 2 and trustStatus 4.
    for(ValidationWarning warning : result.getCommonWarnings()) {
      if (AppLogger.isLoggable("SecureEmail", 3)) {
        AppLogger.debug("SecureEmail", "Validation Warning: %s", warning.toString());
      }

      certStatus |= PkixCertificateChecker.toSmimeFlags(warning.getType());
      trustStatus |= PkixCertificateChecker.toTrustFlags(warning.getType());
    }

    CertificateStatus status = PkixCertificateChecker.toCertificateStatus(result.getStatus());
    // use VALID bit if no other flags set.
    if (certStatus == 0) {
      // VALID bit
      certStatus |= 1;
    }
    // 1 only means no mapped warning was seen. The overall status may still be WARNING or
    // CRITICAL.
    if (trustStatus == 0) {
      trustStatus |= 1;
    }
    AppLogger.info("SecureEmail", "smimeDetailsCertificateStatus: %d", certStatus);
    AppLogger.info("SecureEmail", "trustStatus: %d", trustStatus);
    return new CertificateStatusResult(certStatus, trustStatus, status);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CertificateStatusResult evaluate() {
    CertificateStatusResult statusResult = null;
    try {
      statusResult = buildStatusResult();
    } catch (CertificateException | ValidationException | InterruptedException | FutureResultException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag so callers further up still see the interruption.
        Thread.currentThread().interrupt();
      }
      AppLogger.error("SecureEmail", "Failed to validate cert: %s, %s", e.getClass().getSimpleName(), e.getMessage());

      int certStatus = 4;
      // Failures while waiting get 64 and parse or validation errors get 8. The UNKNOWN status
      // maps to 4 in SenderCertHandler.
      int trustStatus = e instanceof FutureResultException || e instanceof InterruptedException ? 64 : 8;

      statusResult = new CertificateStatusResult(certStatus, trustStatus, CertificateStatus.CERTIFICATE_STATUS_UNKNOWN);
    }
    return statusResult;
  }
}
