package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;

import com.garrobex.security.trustmgr.Validator;
import com.garrobex.security.trustmgr.internal.InternalTrustException;

/**
 * Factory class to create an instance of a {@code CRLValidator}.
 * <p> The {@code CRLValidator} checks the certificates of a Certificate Chain
 * against the Certificate Revocation List (CRL) status reported by the
 * certificate revocation service.</p>
 */
public class CRLValidatorFactory {
  /**
   * Constructs an instance of a {@link com.garrobex.security.trustmgr.Validator}
   * that validates using {@link com.garrobex.security.trustmgr.CrlProfile}.
   */
  public static Validator create(Context context) throws InternalTrustException {
    // Each call returns a new validator. Its check runs on the long-task executor taken from the
    // validation context.
    return new CRLValidator(context);
  }

}
