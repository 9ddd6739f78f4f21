package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;

import infrastructure.receivers.ChangeReceiverBase;

public class UpgradeChangeReceiver extends ChangeReceiverBase {


    @Override
    public void onReceive(Context context, Intent intent) {

        // implement the common logic in the base class
        handleStateChange(context, intent);
    }


}
