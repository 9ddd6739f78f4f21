package com.garrobex.security.trustmgr.exchange;

/**
 * Represents the exchange account type and email address for which validation is being performed
 */
public class ExchangeAccount {
	private final String mAccountType;
	private final String mEmailAddr;
	
	public ExchangeAccount(String accountType, String accountEmail) {
		// Both values are required. A null for either fails construction, so the getters never
		// return null.
		if (accountType==null || accountEmail==null) {
			throw new IllegalArgumentException();
		}
		this.mAccountType = accountType;
		this.mEmailAddr = accountEmail;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public String getEmailAddress() {
		return mEmailAddr;
	}
	
}
