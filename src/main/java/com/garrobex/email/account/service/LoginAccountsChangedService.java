/*
 * Carries the login-accounts-changed action through a foreground intent service.
 * sendAccountsChangedBroadcast sends the action explicitly to this class, and the handler then
 * schedules the broadcast processor worker for that action.
 */
package com.garrobex.email.account.service;

import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimIntentServiceBase;
import app.common.NotificationHelper;

public class LoginAccountsChangedService extends PimIntentServiceBase {

    public LoginAccountsChangedService() {
        super(LoginAccountsChangedService.class);
    }

    public static void sendAccountsChangedBroadcast(Context context) {
        Intent intent = new Intent("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED");
        intent.setClass(context, LoginAccountsChangedService.class);
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        // Intents with any other action are ignored.
        if ("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {
            EmailBroadcastProcessorWorker.schedule(this);
        }
    }
}
