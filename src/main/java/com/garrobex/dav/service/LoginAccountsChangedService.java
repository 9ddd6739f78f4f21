/*
 * Runs as an intent service that handles one login-accounts-changed action. notifyAccountsChanged
 * starts the service with that action. The handler then passes it to
 * DAVBroadcastProcessorWorker.onSystemAccountChanged, which updates at once or defers until
 * resume.
 */
package com.garrobex.dav.service;

import android.content.Context;
import android.content.Intent;

import common.ServiceStarter;

import com.garrobex.pimbase.service.PimIntentServiceBase;

public class LoginAccountsChangedService extends PimIntentServiceBase {


    public LoginAccountsChangedService() {
        super(LoginAccountsChangedService.class);
    }


    public static void notifyAccountsChanged(Context context) {

        final Intent intent = new Intent("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED");
        // The explicit class sends the intent to this service instead of relying on resolution by
        // action.
        intent.setClass(context, LoginAccountsChangedService.class);

        ServiceStarter.startForegroundServiceSafely(context, intent);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        // Intents with any other action are ignored.
        if ("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED".equals(
                intent.getAction())) {
            DAVBroadcastProcessorWorker.onSystemAccountChanged(this);
        }
    }
}
