/*
 * Builds a new CrServiceValidator on each call and returns it as a Validator to callers outside
 * this package.
 */
package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;

import com.garrobex.security.trustmgr.Validator;

public class CrServiceValidatorFactory {

	public static Validator create(Context context) {
		return new CrServiceValidator(context);
	}

}
