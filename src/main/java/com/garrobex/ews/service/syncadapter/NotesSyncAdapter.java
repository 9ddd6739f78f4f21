/*
 * Binds the shared sync flow to Notes, using sync type 46 and the name "Notes", and reports
 * pending local note changes through NoteUtils.
 */
package com.garrobex.ews.service.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.common.Logger2;

import app.torrarel.NoteUtils;

public class NotesSyncAdapter extends BaseSyncAdapter {

    public NotesSyncAdapter(Context context) {
        super(context, 46, "Notes");
    }

    @Override
    protected boolean isSyncEnabled(Account account) {
        // Returning true makes the base class treat even a request with empty extras as an upsync
        // rather than a periodic sync.
        return NoteUtils.isUpsyncRequired(context, account);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Logger2.debug("EWS", "Request sync for Notes");
        // Adds a debug line, then runs the shared flow, which catches and logs any exception.
        super.onPerformSync(account, extras, authority, provider, syncResult);
    }
}
