/*
 * Requests a manual, expedited sync that asks the message sync adapter to resolve certificates for
 * a list of addresses, and reports the outcome through a callback. requestSyncAndObserve registers
 * a SyncObserver on two notification URIs ending in a random query id, puts that id in the sync
 * extras, then looks up the account by id before calling ContentResolver.requestSync. The observer
 * calls onSuccess or onError when its matching URI changes and unregisters itself either way. If
 * the account row is missing, the observer is unregistered without any callback.
 */
package app.calllog;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.common.Logger2;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.CertificateContract;
import app.galsarel.provider.MessageContract;

import java.util.UUID;

public final class SyncUtils
{
	public interface SyncCallback
	{
		void onSuccess();

		void onError();
	}

	public static Bundle createSyncBundle(Iterable<String> addresses)
	{
		Bundle bundle = new Bundle();

		// Default values
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean("expedited", true);
		bundle.putBoolean("do_not_retry", true);

		// Custom extras
		bundle.putInt("ResolveRecipientsCertificates", 1);
		// Addresses are joined into one string with semicolons between them; three addresses give
		// one string with two semicolons.
		bundle.putString("ResolveRecipientsCertificatesEmailList", TextUtils.join(";", addresses));

		return bundle;
	}

	public static void requestSyncAndObserve(Iterable<String> addresses, String accountId, ContentResolver resolver, SyncCallback syncCallback, Handler handler)
	{
		if (addresses == null || accountId == null || resolver == null)
		{
			throw new NullPointerException();
		}

		// The observer is registered before the sync is requested, so a notification sent by the
		// sync cannot arrive before anything listens.
		SyncObserver syncObserver = new SyncObserver(syncCallback, handler);
		syncObserver.register(resolver);

		Bundle syncBundle = createSyncBundle(addresses);
		syncBundle.putString("QueryID", syncObserver.queryId);

		// When the account row is not found, no sync is requested and the observer is
		// unregistered.
		requestAccountSync(accountId, resolver, syncBundle);
		if (syncBundle.getBoolean("AccountNotFound", false))
		{
			syncObserver.unregisterObserver();
		}
	}

	private static void requestAccountSync(String accountId, ContentResolver resolver, Bundle bundle)
	{
		String[] projection = {"name", "type"};

		try (Cursor accountCursor = resolver.query(AccountsContract.CONTENT_URI, projection, "_id=?", new String[]{accountId}, null))
		{
			// Only the first matching row is used; its name and type columns, in projection order,
			// build the Account.
			if (accountCursor == null || !accountCursor.moveToFirst())
			{
				Logger2.logNotice(Logger2.TAG, "Unable to fetch account %s", accountId);
				bundle.putBoolean("AccountNotFound", true);
			}
			else
			{
				Account syncAccount = new Account(accountCursor.getString(0), accountCursor.getString(1));
				ContentResolver.requestSync(syncAccount, MessageContract.AUTHORITY, bundle);
			}
		}
	}

	private static class SyncObserver extends ContentObserver
	{
		final private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		private static final int SYNC_URI_MATCH = 0;
		private static final int SYNC_ERROR_URI_MATCH = 1;

		static
		{
			// Both patterns share one authority and end in one segment; onChange also compares
			// that segment with queryId before calling back.
			uriMatcher.addURI("com.garrobex.cert.provider", "Sync/*", SYNC_URI_MATCH);
			uriMatcher.addURI("com.garrobex.cert.provider", "SyncError/*", SYNC_ERROR_URI_MATCH);
		}

		private final SyncCallback callback;
		private final String queryId;

		/**
		 * Set by register and used to unregister; while it is null, unregistering does nothing.
		 */
		private ContentResolver resolver;

		SyncObserver(SyncCallback callback, Handler handler)
		{
			super(handler);
			this.callback = callback;
			// A fresh random id for each observer ties the notification URIs to this one request.
			this.queryId = UUID.randomUUID().toString();
		}

		/**
		 * Registers this for the sync and sync error notifications of its query.
		 *
		 * @param resolver ContentResolver this will be registered with.
		 */
		public void register(ContentResolver resolver)
		{
			this.resolver = resolver;
			Uri syncUri = CertificateContract.syncUri.buildUpon().appendPath(queryId).build();
			resolver.registerContentObserver(syncUri, false, this);

			Uri syncErrorUri = CertificateContract.syncErrorUri.buildUpon().appendPath(queryId).build();
			resolver.registerContentObserver(syncErrorUri, false, this);
		}

		private void notifySuccess()
		{
			try
			{
				if (callback != null)
				{
					callback.onSuccess();
				}
			}
			finally
			{
				// Unregistering in finally ends observation after one notification even if the
				// callback throws.
				unregisterObserver();
			}
		}

		private void notifyError()
		{
			try
			{
				if (callback != null)
				{
					callback.onError();
				}
			}
			finally
			{
				unregisterObserver();
			}
		}

		private void unregisterObserver()
		{
			if (resolver != null)
			{
				try
				{
					resolver.unregisterContentObserver(this);
				}
				catch (IllegalStateException ignored)
				{
					// An IllegalStateException from unregistering is only logged, so it does not
					// escape notifySuccess or notifyError.
					Logger2.logNotice(Logger2.TAG, "CCP unregister");
				}
			}
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// This two-argument onChange receives the changed uri; it runs on the Handler given to
			// the constructor.
			int match = uriMatcher.match(uri);

			if (match == SYNC_URI_MATCH)
			{
				if (queryId.equals(uri.getLastPathSegment()))
				{
					notifySuccess();
				}
			}
			else if (match == SYNC_ERROR_URI_MATCH)
			{
				if (queryId.equals(uri.getLastPathSegment()))
				{
					notifyError();
				}
			}
		}
	}
}
