/*
 * Creates Exchange validators bound to an account; each call returns a new instance that accepts
 * only CRL profiles.
 */
package com.garrobex.security.trustmgr.exchange;

import com.garrobex.security.trustmgr.Validator;

public class ExchangeValidatorFactory {
    public static Validator getInstance(ExchangeAccount exchangeAcct) {
        return new ExchangeValidator(exchangeAcct);
    }
}
