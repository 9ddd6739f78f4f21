/*
 * Forwards each broadcast to the base class's shared handleTriggerIntent without extra filtering.
 */
package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;

import infrastructure.receivers.SnoozeTriggerReceiverBase;

public class SnoozeTriggerReceiver extends SnoozeTriggerReceiverBase {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Deliver to shared implementation
		handleTriggerIntent(context,intent);
	}
}
