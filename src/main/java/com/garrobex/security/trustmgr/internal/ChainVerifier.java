/*
 * Contract for checking a certificate against a usage type and reporting any problems found as a
 * list of PKIX warnings.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.CertificateUsageType;

import java.security.cert.Certificate;
import java.util.List;

public interface ChainVerifier {

  public List<PkixWarning> verify(CertificateUsageType certificateUsageType, Certificate cert);

}
