package com.garrobex.lbs.proximityservice.startup;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the boot broadcast. Hands the broadcast to the shared startup handling.
 */
public class StartupBootReceiver extends StartupReceiver
{
    /**
     * No boot-specific work happens here; all behaviour lives in the base class's handleReceive.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }
}
