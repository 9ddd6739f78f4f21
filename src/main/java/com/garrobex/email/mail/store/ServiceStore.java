package com.garrobex.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.mail.MailStore;
import com.garrobex.email.provider.contract.Account;

/**
 * The store of an account whose protocol has its own email service (Exchange and the like):
 * it keeps the account and the failure bookkeeping of {@link MailStore}; the service does the
 * server work.
 */
public class ServiceStore extends MailStore {
    private ServiceStore(Account account, Context context) {
        this.account = account;
        this.context = context;
    }

    public static MailStore newInstance(Account account, Context context) {
        return new ServiceStore(account, context);
    }

    @Override
    public Bundle getDiagnostics() {
        Bundle bundle = new Bundle();
        bundle.putString("protocol", getProtocol());
        return bundle;
    }
}
