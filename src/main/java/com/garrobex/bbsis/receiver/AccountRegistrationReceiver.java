package com.garrobex.bbsis.receiver;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import social.SocialAccounts;
import com.garrobex.bbsis.service.AccountChangedService;

/**
 * Reconciles accounts on boot and hands account changes to the AccountChangedService.
 */
public class AccountRegistrationReceiver extends BroadcastReceiver {

	private static final String TAG = "AccountRegistrationRcvr";

	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	Log.d(TAG, "onReceive action=" + action);
        
        // Boot reconciles right here in the receiver, while account changes are deferred to
        // AccountChangedService. Any other action is logged and ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	SocialAccounts.confirmAccounts(context);
        } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
        	Log.d(TAG, "libSocial detected an account changed");
        	// Start an intent Service to handle the broadcast intent.
        	AccountChangedService.processBroadcastIntent(context, intent);
        }
    }
}
