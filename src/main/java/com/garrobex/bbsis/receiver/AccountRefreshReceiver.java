/*
 * Passes add and remove broadcasts for a package to background tasks, handing each task the
 * context, the package name taken from the intent extra and the whole received intent.
 */
package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import app.account.tasks.AppCategoryTask;
import app.account.tasks.GenericPackageRemovalTask;

/**
 * Adds or removes a generic package account.  We pass on the intent that we received.
 */
public class AccountRefreshReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        Logger2.info("BBSocial", "AccountRefreshReceiver refreshing account %s", packageName);
        String action = intent.getAction();

        // Only these two actions start a task; any other action is logged above and then dropped.
        if ("com.garrobex.bbsis.ACTION_ADD_GENERIC_PACKAGE".equals(action)) {
            new AppCategoryTask(context, packageName, intent).execute();
        } else if ("com.garrobex.bbsis.ACTION_REMOVE_GENERIC_PACKAGE".equals(action)) {
            new GenericPackageRemovalTask(context, packageName, intent).execute();
        }
    }
}
