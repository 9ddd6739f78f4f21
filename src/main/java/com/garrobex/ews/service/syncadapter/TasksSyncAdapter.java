/*
 * Binds the shared sync flow to Tasks, using sync type 43 and the name "Tasks", and reports
 * pending local task changes through TaskHelper.
 */
package com.garrobex.ews.service.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.common.Logger2;

import app.torrarel.TaskHelper;

public class TasksSyncAdapter extends BaseSyncAdapter {

    public TasksSyncAdapter(Context context) {
        super(context, 43, "Tasks");
    }

    @Override
    protected boolean isSyncEnabled(Account account) {
        // Returning true makes the base class treat even a request with empty extras as an upsync
        // rather than a periodic sync.
        return TaskHelper.isUpsyncRequired(context, account);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Logger2.debug("EWS", "Request sync for Tasks");
        // Adds a debug line, then runs the shared flow, which catches and logs any exception.
        super.onPerformSync(account, extras, authority, provider, syncResult);
    }
}
