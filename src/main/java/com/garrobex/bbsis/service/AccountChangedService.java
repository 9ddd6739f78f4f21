package com.garrobex.bbsis.service;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import social.SocialAccounts;
import com.garrobex.common.CommonLogConfig;
import com.garrobex.common.utils.LogSanitizer;

/**
 * This service reconciles accounts whenever an account change is detected.
 * 
 * Intent redelivery is enabled so that a pending intent is delivered again
 * if the service is restarted.
 */
public class AccountChangedService extends IntentService {

    private static final String TAG = "AccountChangedService";

    // This Action is used for the handler to decipher the type of event raised
    private static final String broadcastAction = "broadcast_receiver";
    
    public AccountChangedService() {
        super(AccountChangedService.class.getName());
        
        Log.d(TAG, "constructor AccountChangedService.class.getName() =" + AccountChangedService.class.getName());

        // With redelivery, a reconcile is not lost if the process dies before onHandleIntent
        // returns, because the last intent is delivered again.
        setIntentRedelivery(true);
	}
    
    /**
     * Convenience method that wraps the broadcast intent in a service intent and starts the service.
     * 
     * @param context the context used to start the service
     * @param intent the received broadcast intent (LOGIN_ACCOUNTS_CHANGED_ACTION)
     */
    public static void processBroadcastIntent(Context context, Intent intent) {
        Intent i = new Intent(context, AccountChangedService.class);
    	
        Log.d(TAG, "processBroadcastIntent i=" + i.toString());

        // This private action marks intents built here. onHandleIntent ignores any other action.
        i.setAction(broadcastAction);
        // The original broadcast travels inside the service intent, so its action can be checked
        // again on the worker thread.
        i.putExtra(Intent.EXTRA_INTENT, intent);

        context.startService(i);
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, so reconciles started from
     * this service never overlap.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	
        final String action = intent.getAction();
        
        Log.d(AccountChangedService.TAG,
              "onHandleIntent action=" + action);

        if (broadcastAction.equals(action)) {

            Parcelable p = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent broadcastIntent = (Intent)p;
            // This local shadows the static broadcastAction field. From here on, the name means
            // the wrapped broadcast's action.
            String broadcastAction = broadcastIntent.getAction();
            
            Log.d(AccountChangedService.TAG,
            		"onHandleIntent broadcastIntent=" + broadcastIntent.toString());

            Log.d(AccountChangedService.TAG,
            		"onHandleIntent broadcastAction=" + broadcastAction);

            if(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(broadcastAction)) {
            	
            	Log.d(TAG, "LOGIN_ACCOUNTS_CHANGED_ACTION.equals(broadcastAction)");
                LogSanitizer.log(CommonLogConfig.LOG_TAG, "Login accounts changed; reconciling...");
              
                // Reconcile with the current accounts.
                SocialAccounts.confirmAccounts(AccountChangedService.this);
            }
        }
    }
}
