package com.garrobex.security.secureemail.provider.certificate;

import app.certificate.CertificateStatus;

/**
 * Describes the result of certificate status check. It returns smimeFlags, trustFlags, and certificateStatus.
 */
public class CertificateStatusResult {

  /**
   * Bitfield of flags indicating status of the certificate
   */
  private int smimeFlags = 4;

  /**
   * Bitfield of flags indicating trust status of the certificate
   */
  private int trustFlags = 64;

  /**
   * Enum value indicating PKIX status of the certificate.
   */
  private CertificateStatus certificateStatus = CertificateStatus.CERTIFICATE_STATUS_GOOD;

  /**
   * Creates {@link CertificateStatusResult} instance that describes certificate status.
   *
   * @param smimeFlags bitfield of flags indicating status of the certificate
   * @param trustFlags bitfield of flags indicating trust status of the certificate
   * @param certificateStatus pkix status of the certificate.
   */
  public CertificateStatusResult(int smimeFlags, int trustFlags, CertificateStatus certificateStatus) {
    // This is the only constructor, so the field initial values are always replaced.
    this.smimeFlags = smimeFlags;
    this.trustFlags = trustFlags;
    this.certificateStatus = certificateStatus;
  }

  /**
   * Returns enum value that indicates PKIX status of the certificate.
   *
   * @return pkix status of the certificate.
   */
  public CertificateStatus getCertificateStatus() {
    return certificateStatus;
  }

  /**
   * Returns integer representation of bit mask that indicates status of the certificate.
   *
   * @return bit mask that indicates status of the certificate
   */
  public int getSmimeFlags() {
    return smimeFlags;
  }

  /**
   * Returns integer representation of bit mask that indicates trust status of the certificate.
   *
   * @return bit mask that indicates trust status of the certificate
   */
  public int getTrustFlags() {
    return trustFlags;
  }

  /**
   * Returns true if smime warning is set.
   *
   * @return true for smime warning
   */
  public boolean isSmimeWarning() {
    // Only bit 0x20 is tested, so 0x22 and 0x20 both count as an S/MIME warning.
    return (this.smimeFlags & 0x20) == 32;
  }

}
