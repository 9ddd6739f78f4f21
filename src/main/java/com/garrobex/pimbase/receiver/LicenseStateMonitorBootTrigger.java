/*
 * Broadcast receiver that passes every intent, whatever its action, to the inherited
 * checkLicenseState with the receiving context.
 */
package com.garrobex.pimbase.receiver;

import android.content.Context;
import android.content.Intent;

import licensing.LicenseStateReceiver;

public class LicenseStateMonitorBootTrigger extends LicenseStateReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        checkLicenseState(context);
    }

}
