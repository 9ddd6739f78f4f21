/*
 * Calendar sync adapter for EWS accounts, built on BaseSyncAdapter with the value 41 and the name
 * "Calendar". Each sync request is logged and then run by the base class.
 */
package com.garrobex.ews.service.syncadapter;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import common.AppLogger;
import app.torrarel.CalendarUtilities;

public class CalendarSyncAdapterService extends
		BaseSyncAdapter {
	public CalendarSyncAdapterService(Context context) {
		super(context, 41, "Calendar");
	}

	@Override
	public void onPerformSync(android.accounts.Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		AppLogger.debug("EWS", "Request sync for Calendar");
		super.onPerformSync(account, extras, authority, provider, syncResult);
	}

	@Override
	protected boolean isSyncEnabled(android.accounts.Account account) {
		// Sync counts as enabled only when the account's calendar data has pending changes.
		return CalendarUtilities.hasPendingChanges(context, account);
	}
}
