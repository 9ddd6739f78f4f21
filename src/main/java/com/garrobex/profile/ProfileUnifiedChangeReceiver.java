package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

/**
 * Listens for intents when the Unified profile state changes
 */
public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
        final String action = aIntent.getAction();
        // All other actions are ignored.
        if ("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED".equals(action)) {
            Logger2.log("ProfilePolicy", "ProfileUnifiedChangeReceiver, cross-profile state changed");
            // The state is reset and then queried again with the receiving context, and the
            // returned value is discarded. Any exception is logged rather than rethrown, so
            // onReceive never fails.
            try {
            	ProfileManager.resetCrossProfileState();
            	ProfileManager.isCrossProfileEnabled(aContext);
            } catch(Exception e) {
            	// just to make sure no unwanted exception is thrown here
            	Logger2.logException("ProfilePolicy", e, "onReceive: can't communicate with profile manager, signature mismatch?");
            }
        }
	}
}
