/*
 * Contacts sync adapter for EWS accounts, built on BaseSyncAdapter with the value 42 and the name
 * "Contacts". Each sync request is logged and then performed by the base class. Whether sync is
 * enabled is decided for each account from its pending contact upsync.
 */
package com.garrobex.ews.service.syncadapter;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import common.AppLogger;
import app.torrarel.ContactsSync;

public class ContactsSyncAdapterService extends BaseSyncAdapter {
    public ContactsSyncAdapterService(Context context) {
        super(context, 42, "Contacts");
    }

	@Override
	public void onPerformSync(android.accounts.Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		AppLogger.debug("EWS", "Request sync for Contacts");
		super.onPerformSync(account, extras, authority, provider, syncResult);
	}

	@Override
	protected boolean isSyncEnabled(android.accounts.Account account) {
        // Reports sync as enabled only when contacts under the "com.garrobex.ews" type have
        // pending upsync for this account.
        return ContactsSync.hasPendingUpsync(context, account, "com.garrobex.ews");
    }
}
