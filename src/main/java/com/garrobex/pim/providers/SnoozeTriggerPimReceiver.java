/*
 * Passes every received broadcast unchanged to the inherited handleTriggerIntent and adds no
 * handling of its own.
 */
package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;

import infrastructure.receivers.SnoozeTriggerReceiverBase;

public class SnoozeTriggerPimReceiver extends SnoozeTriggerReceiverBase {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Deliver to shared implementation
        handleTriggerIntent(context, intent);
    }
}
