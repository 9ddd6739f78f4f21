package com.garrobex.security.trustmgr.blacklist;

import android.content.Context;

import com.garrobex.security.trustmgr.Validator;
import com.garrobex.security.trustmgr.internal.InternalTrustException;

/**
 * Factory class to create an instance of a BlacklistValidator.
 */
public class BlacklistValidatorFactory {

  /**
   * Constructs an instance of a blacklist Validator.
   */
  public static Validator create(Context context) throws InternalTrustException {
    // Each call returns a new validator, and no instance is shared.
    return new BlacklistValidator(context);
  }
}
