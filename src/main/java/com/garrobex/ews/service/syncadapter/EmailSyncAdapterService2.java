/*
 * Email sync adapter for EWS accounts; SyncAdapterService returns it from getSyncAdapter. Requests
 * are logged and passed to BaseSyncAdapter. Sync counts as enabled for an account only when
 * MessageUtils reports that upsync is required.
 */
package com.garrobex.ews.service.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import common.AppLogger;
import app.torrarel.MessageUtils;

public class EmailSyncAdapterService2 extends BaseSyncAdapter {

    public EmailSyncAdapterService2(Context context) {
        super(context, 1, "Email");
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AppLogger.debug("EWS", "Request sync for Email");
        super.onPerformSync(account, extras, authority, provider, syncResult);
    }

    @Override
    protected boolean isSyncEnabled(Account account) {
        return MessageUtils.isUpsyncRequired(context, account);
    }
}
