/*
 * Binds to the account service through an intent limited to this app's package, and wraps the
 * binder as an AccountService proxy once connected. getAccountInfo queues a task that makes the
 * remote call, then blocks in awaitCompletion before returning the stored result.
 */
package com.garrobex.email.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * <p>
 * Client that connects to the account service.
 */
public class AccountServiceClient extends ServiceConnectionBase implements AccountService {
    private AccountService service = null;

    public AccountServiceClient(Context context) {
        super(context, new Intent("com.garrobex.email.ACCOUNT_INTENT").
                setPackage(context.getPackageName()));
    }

    @Override
    public void onBinderConnected(IBinder binder) {
        service = AccountService.AccountServiceStub.asInterface(binder);
    }

    /**
     * Written by the task and read only after awaitCompletion returns, so every call goes through
     * this one field.
     */
    private Object result;

    @Override
    public Bundle getAccountInfo(final String accountName) {
        runTask(new ConnectionTask() {
            @Override
            public void run() {
                result = service.getAccountInfo(accountName);
            }
        }, "getConfigurationData");
        awaitCompletion();

        return result == null ? null : (Bundle)result;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
