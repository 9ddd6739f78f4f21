/*
 * Checks every certificate of a PKIX path against the lists held by CertBlacklist and records each
 * match as a revoked status. validate runs synchronously. It reads the path from the
 * ValidationContext and runs four lookups per certificate: serial number or public key depending
 * on whether the certificate is a CA, then the Bb serial, subject CN and DNS alternative name
 * lookups. It then files the outcome in the context's WARNINGS map under BlacklistProfile. The
 * returned future is already complete, and failures leave as an InternalTrustException that is
 * thrown without being declared.
 */
package com.garrobex.security.trustmgr.blacklist;

import android.content.Context;
import android.util.Log;

import com.garrobex.security.trustmgr.BlacklistProfile;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.DebugInfoWarning;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.ImmediateFutureResult;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixProperties;
import com.garrobex.security.trustmgr.internal.ProfileResultMap;
import com.garrobex.security.trustmgr.internal.TypedWarning;
import com.garrobex.security.trustmgr.internal.TypedWarning.WarningType;
import com.garrobex.security.trustmgr.internal.ValidationResults;

import java.security.cert.CertPath;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Needs a BlacklistProfile to be configured before validate is called. certBlacklist is created
 * once per instance and used by every call.
 */
class BlacklistValidator extends AbstractValidator {
  private static final String LOG_TAG = "certmgr:trustmgr:BlacklistValidator";
  /**
   * Type tag that getSubjectAlternativeNames uses for a dNSName entry; only entries with this tag
   * are looked up.
   */
  private static final int ALT_DNS_NAME = 2;

  public BlacklistValidator(Context context) {
    // Registering BlacklistProfile is what lets getProfile in validate return it.
    addSupportedProfileType(BlacklistProfile.class);
    certBlacklist = new CertBlacklist(context);
  }

  @Override
  public FutureResult<Void> validate(ValidationContext context) {
    try {
      BlacklistProfile profile = getProfile(BlacklistProfile.class);
      if (profile == null) {
        throw new InternalTrustException("Missing Blacklist Profile");
      }
      if (context == null) {
        throw new InternalTrustException("Null context");
      }

      final CertPath certPath = context.get(PkixProperties.certPath);
      if (certPath == null) {
        throw new InternalTrustException("No certificate path provided");
      }
      // Each element is cast to X509Certificate, so a path holding another certificate type fails
      // here with a ClassCastException.
      final List<X509Certificate> certList = new ArrayList<>();
      for (Object c : certPath.getCertificates()) {
        certList.add((X509Certificate)c);
      }
      final X509Certificate[] certChain =
        certList.toArray(new X509Certificate[certList.size()]);

      ValidationResults results = new ValidationResults();

      for (X509Certificate cert : certChain) {
        TypedWarning w = null;
        // getBasicConstraints returns -1 when the certificate is not a CA. End-entity certificates
        // are therefore matched by serial number, and CA certificates by public key.
        if (cert.getBasicConstraints() == -1) {
          /*
           * Not a CA certificate, check Serial Number
           */
          if (certBlacklist.isSerialNumberBlackListed(cert.getSerialNumber())) {
            w = new TypedWarning(WarningType.STATUS_REVOKED);
            w.addDebugInfo("Certificate serial number is blacklisted");
            Log.d(LOG_TAG, "Certificate serial number is blacklisted, subject field =" +
                  cert.getSubjectDN().toString());
          }
        } else {
          /* CA certificate, check public Key */
          if (certBlacklist.isPublicKeyBlackListed(cert.getPublicKey())) {
            w = new TypedWarning(WarningType.STATUS_REVOKED);
            w.addDebugInfo("Certificate public key is blacklisted");
            Log.d(LOG_TAG, "Certificate public key is blacklisted, subject field =" +
                  cert.getSubjectDN().toString());
          }
        }

        /* check if BB issued cert serial number is blacklisted*/
        if (certBlacklist.isBbSerialBlacklisted(cert.getSerialNumber())) {
          w = new TypedWarning(
              WarningType.STATUS_REVOKED);

          w.addDebugInfo("Certificate serial number is BlackBerry blacklisted");
          Log.d(LOG_TAG, "Certificate serial number is BlackBerry blacklisted, subject field =" +
                cert.getSubjectDN().toString());
        }

        /* check if BB issued cert subject name is blacklisted*/
        if (isSubjectNameBlacklisted(cert)) {
          w = new TypedWarning(
              WarningType.STATUS_REVOKED);

          w.addDebugInfo("Certificate subject name is BlackBerry blacklisted");
          Log.d(LOG_TAG, "Certificate subject name is BlackBerry blacklisted, subject field =" +
                cert.getSubjectDN().toString());
        }

        /* check if BB issued cert alternative subject name is blacklisted*/
        if (isAlternativeSubjectNameBlacklisted(cert)) {
          w = new TypedWarning(
              WarningType.STATUS_REVOKED);

          w.addDebugInfo("Certificate alternative subject name is BlackBerry blacklisted");
          Log.d(LOG_TAG, "Certificate alternative subject name is BlackBerry blacklisted, subject field =" +
                cert.getSubjectDN().toString());
        }

        /* Only the last matching check is reported for the certificate */
        if (w != null) {
          // The path-level issue gets its own TypedWarning carrying the same messages, while the
          // certificate-level issue keeps w itself, so the two entries never share one object.
          DebugInfoWarning dw = new TypedWarning(w.getType());
          dw.addMessages(w.getMessages());

          results.addPathIssue(dw);
          results.addCertIssue(cert, w);
        }
      }

      // A certificate with no match adds nothing here, so a path with no matches files an empty
      // ValidationResults under BlacklistProfile.
      ProfileResultMap warningsMap =
        context.get(ValidationContext.WARNINGS);
      warningsMap.addResult(BlacklistProfile.class, results);
      // All lookups ran on the calling thread, so the future is returned already holding its null
      // result.
      return new ImmediateFutureResult<>((Void)null);
    } catch (InternalTrustException e) {
      // sneakyThrow lets the checked InternalTrustException leave validate, which declares no
      // exceptions.
      throw sneakyThrow(e);
    }
  }

  private boolean isAlternativeSubjectNameBlacklisted(X509Certificate x509Cert) {
    if (x509Cert == null)
      return false;

    try {
      // Returns null when the certificate has no alternative name extension. Otherwise each entry
      // is a list whose first element is the Integer type tag and whose second is the value.
      Collection<List<?>> altNames = x509Cert.getSubjectAlternativeNames();

      if (altNames != null) {
        for (List<?> altNameEntry : altNames) {
          // Entries with fewer than two elements have no value to read and are skipped.
          if (altNameEntry != null && 2 <= altNameEntry.size()) {
            Integer altNameType = (Integer)altNameEntry.get(0);

            if (altNameType != null && altNameType == ALT_DNS_NAME) {
              String altName = (String)altNameEntry.get(1);

              // The lookup is given the DNS name together with this certificate's serial number,
              // and the first entry it reports ends the scan with true.
              if (altName != null && certBlacklist.isBbDomainSerialBlacklisted(altName, x509Cert.getSerialNumber())) {
                return true;
              }
            }
          }
        }
      }
    }
    catch (CertificateParsingException e) {
      // A parse failure is logged and the method returns false, so the certificate still goes
      // through the other checks.
      String msg = e.getMessage();

      if (msg == null) {
        msg = "failed to parse certificate";
      }

      Log.w(LOG_TAG, "DomainNameValidator.matchDns(): " + msg);
    }

    return false;
  }

  private boolean isSubjectNameBlacklisted(X509Certificate x509Cert) {
    if (x509Cert == null)
      return false;

    String dn = x509Cert.getSubjectDN().getName();

    if (dn == null || dn.isEmpty()) {
      return false;
    }

    // Captures the value of each CN attribute up to the next comma, ignoring case. For
    // "CN=a.example.com, O=Org", group 2 is "a.example.com". Every CN in the name is tried, so a
    // name with two CN attributes can make two lookups.
    Pattern p = Pattern.compile("(?i)(cn=)([^,]*)");
    Matcher m = p.matcher(dn);

    while (m.find()) {
      String cName = m.group(2);

      if (certBlacklist.isBbDomainSerialBlacklisted(cName, x509Cert.getSerialNumber())) {
        return true;
      }
    }

    return false;
  }

  /* Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Built in the constructor from the Context and consulted by every lookup in this class.
   */
  private CertBlacklist certBlacklist;
}
