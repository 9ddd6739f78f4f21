/*
 * Validation issue pairing collected debug messages with one WarningType category, fixed at
 * construction and reported by getType.
 */
package com.garrobex.security.trustmgr.internal;

/**
 * Warning that carries a classification type.
 *
 */
public class TypedWarning extends DebugInfoWarning {
  private final WarningType type;

  public enum WarningType {
    STATUS_REVOKED,
    STATUS_UNKNOWN,
    WARNING_SERVER_UNAVAILABLE,
    ERROR,
    OCSP_NO_CERT_URL
  }

  public TypedWarning(WarningType type) {
    this.type = type;
  }

  @Override
  public WarningType getType() {
    return type;
  }
}
