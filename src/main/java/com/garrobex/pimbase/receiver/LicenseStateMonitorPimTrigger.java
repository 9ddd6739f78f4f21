/*
 * Broadcast receiver that ignores the intent's contents and calls the inherited checkLicenseState
 * with the receiving context.
 */
package com.garrobex.pimbase.receiver;

import android.content.Context;
import android.content.Intent;

import licensing.LicenseStateReceiver;

public class LicenseStateMonitorPimTrigger extends LicenseStateReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        checkLicenseState(context);
    }

}
