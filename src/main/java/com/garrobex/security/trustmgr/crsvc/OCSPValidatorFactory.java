package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;

import com.garrobex.security.trustmgr.Validator;

/**
 * The class creates OCSP based cert path validator.
 */
public class OCSPValidatorFactory {
  /**
   * Each call returns a new validator; none is shared or cached.
   */
  public static Validator create(Context context) {
    return new OCSPValidator(context);
  }
}
