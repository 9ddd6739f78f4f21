package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;

import com.garrobex.security.trustmgr.Validator;
import com.garrobex.security.trustmgr.internal.InternalTrustException;

/**
 * The class creates OCSP based cert path validator.
 */
public class OCSPValidatorFactory {
  /**
   * Each call returns a new validator; none is shared or cached.
   */
  public static Validator create(Context context) throws InternalTrustException {
    return new OCSPValidator(context);
  }
}
