/*
 * Logs each broadcast it receives under its tag and takes no other action, whatever the intent
 * carries.
 */
package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SocialMenuServiceReceiver extends BroadcastReceiver {

	private static final String TAG = "TwMenuServRx";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, "onReceive");
    }
}
