package com.garrobex.lbs.proximityservice.startup;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the pim startup broadcast. Hands the broadcast to the shared startup handling.
 */
public class StartupPimReceiver extends StartupReceiver
{
    /**
     * The pim broadcast takes the same shared handleReceive path as the boot broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }
}
