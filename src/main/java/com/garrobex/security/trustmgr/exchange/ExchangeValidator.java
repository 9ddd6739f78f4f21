package com.garrobex.security.trustmgr.exchange;

import com.garrobex.security.trustmgr.CrlProfile;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.ImmediateFutureResult;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixProperties;

import java.security.cert.CertPath;

import lombok.SneakyThrows;

/**
 * This validator is targeted to be used in Exchange server scenarios.
 * It supports only the CRL profile and fails if no CRL profile is specified.
 */
class ExchangeValidator extends AbstractValidator {
    private final ExchangeAccount mAccount;
    
    ExchangeValidator(ExchangeAccount account) {
        this.mAccount = account;
        
        // Only CrlProfile is registered, so addProfile rejects any other profile type with
        // InternalTrustException.
        addSupportedProfileType(CrlProfile.class);
    }

	@SneakyThrows
	public FutureResult<Void> validate(ValidationContext context) {
        // We only care about the CRL related profiles, ignore others from the ValidationContext
        final CrlProfile crlProfile = getProfile(CrlProfile.class);
        // Without a CRL profile, validate throws at once through SneakyThrows instead of returning
        // a failed future.
        if (crlProfile==null) {
            throw new InternalTrustException("CRL profile is not specified");
        }
        
        final CertPath cpath = context.get(PkixProperties.certPath);

		// TODO: implement the validation algorithm
		return new ImmediateFutureResult<Void>(null);
	}

}
