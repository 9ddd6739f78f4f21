/*
 * Bound service that gives clients an account stub only when essential permissions are granted.
 * onBind records the service as the stub's context and reads the device ID before returning the
 * stub. The stub's calls clear or raise per-account notifications, read sync state and a
 * configuration flag, and start the email services.
 */
package com.garrobex.email.account.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import common.Logger;
import app.device2.DeviceIds;
import device.LogTags;
import app.notification4.AccountNotifier;
import account.AccountRepository;
import app.exchange.ExchangeConfig;
import app.account.setup.TaskRunner;

import java.io.IOException;

public class AccountService extends Service {

    /**
     * Assigned in onBind before the stub is returned, and read by each stub call, so those calls
     * see a non-null context.
     */
    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives the client no binder, so none of the stub methods can be reached.
        if (!ConciergeManager.getInstance().checkPermissionsAsync(getApplicationContext()).isGranted()) {
            Logger.warn(LogTags.TAG, "AccountService missing BBCI essential permissions, skipping");
            return null;
        }

        if (appContext == null) {
            appContext = this;
        }
        // The device ID is read and discarded here; an IOException is ignored so binding still
        // succeeds.
        try {
            DeviceIds.getDeviceId(this);
        } catch (IOException e) {
            // ignore
        }
        return binder;
    }

    /**
     * The binder.
     */
    private final com.garrobex.email.service.AccountService.AccountServiceStub binder = new com.garrobex.email.service.AccountService.AccountServiceStub() {

        @Override
        public void startSync(long accountId) {
            AccountNotifier.getInstance(appContext).cancelNotification(accountId);
        }

        @Override
        public void stopSync(long id) {
            AccountNotifier notifier = AccountNotifier.getInstance(appContext);
            // When restoreAccount returns null for this id, no notification can be built and only
            // a warning is logged.
            Account account = Account.restoreAccount(appContext, id);

            if (account != null) {
                notifier.notifySecurityAttention(account);
            } else {
                Logger.warn(LogTags.TAG, "Couldn't raise security notification without account for id=%d", id);
            }
        }

        @Override
        public int getSyncState(long id) {
            AccountRepository accountRepository = AccountRepository.getInstance(appContext);
            return accountRepository.getSyncState(id);
        }

        @Override
        public Bundle getAccountInfo(String email) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.garrobex.email.EXCHANGE_CONFIGURATION_USE_ALTERNATE_STRINGS", ExchangeConfig.getInstance(appContext).useAlternateStrings());
            return bundle;
        }

        @Override
        public String getVersion() {
            try {
                // Starting the email services is handed to TaskRunner, then the device ID is
                // returned as the version string; an IOException while reading it makes the result
                // null.
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        EmailServiceUtils.startServices(appContext);
                    }
                });
                return DeviceIds.getDeviceId(appContext);
            } catch (IOException ex) {
                return null;
            }
        }
    };
}
