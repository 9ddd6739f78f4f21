/*
 * Static helpers for a synced mail account kept in content providers. They compute a folder's sync
 * bit flags from its type number and the flags the account supports, map type numbers to base
 * types, masks and names, and read and write account rows. getSyncFlags combines its own bits with
 * getPolicyFlags or getSharedFlags. Status bit 0x40 records that the email sync completion was
 * announced: markEmailSyncCompleted sets it and notifies once, and clearInitialSyncFlag (called by
 * wipeAccountContent) clears it so the next completion is announced again.
 */
package app.torrarel;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.pim.service.PIMFolderService;
import folder.util.FolderUtils;
import logging.AppLogger;
import notifications.PimNotifications;
import app.notification4.AccountNotifier;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.eas.command.InitialSync;
import event.CommandRequest;

public final class EasAccountHelper {

	/**
	 * disableChildFolderSync reads these columns by index (2 remote_id, 3 sync_enabled, 4
	 * entity_uri, 5 mime_type), so the order must not change.
	 */
	private static final String[] folderProjection = { "_id", "parent_entity_uri",
			"remote_id", "sync_enabled", "entity_uri", "mime_type" };
	
	/**
	 * Bit 0x0001 follows visible and 0x0002 follows syncable; every other bit is copied only when
	 * supportedFlags has it, except 0x0100|0x0200 and 0x0080. Example: type 21, visible, syncable,
	 * send on, not new, supported 0x0C2C gives 0x0003|0x0300|0x0020|0x0C00|0x000C = 0x0F2F.
	 */
	public static int getSyncFlags(final int type, final boolean visible, final boolean syncable, final boolean sendFeatureOn, final boolean newFolder,
			final int supportedFlags) {
		int flags = visible ? 0x0001 : 0x0000;
		flags |= syncable ? 0x0002 : 0x0000;
		if (type > 40) {// non-email folder types
			flags |= getSharedFlags(type, supportedFlags);
		} else {
			// Types 40 and below always get these two bits, whatever supportedFlags holds.
			flags |= 0x0100 | 0x0200;

			// Type 3 never gets 0x0020, even with the send feature on.
			if (sendFeatureOn && type != 3
					&& (supportedFlags & 0x0020) > 0) {
				flags |= 0x0020;
			}
			flags |= getPolicyFlags(type, supportedFlags);
			// Only the bits of 0x000C that supportedFlags has are copied, so 0x0004 alone stays
			// 0x0004.
			if (sendFeatureOn && type == 21
					&& (supportedFlags & 0x000C) > 0) {
				flags |= supportedFlags & 0x000C;
			}

			// 0x0080 needs no support bit, only a new folder of type 5.
			if (newFolder && type == 5) {
				flags |= 0x0080;
			}

		}
		return flags;
	}
	
	/*
	 * If the folder has been deleted from the server, but sync is enabled, disable it
	 */
	private static void disableFolderSync(final Context context, final long accountId, final Uri folderUri, final String min) {
		AppLogger.debug("EWS-EAS", "Folder got deleted from server, disabling sync on folder: %s", folderUri);
		// The disable work runs in PIMFolderService, reached by explicit component; the folder URI
		// and MIME type travel as the intent's data and type.
		final Intent updateFolderIntent = new Intent();
		updateFolderIntent.putExtra("account_id", accountId);
		updateFolderIntent.setComponent(new ComponentName("com.garrobex.infrastructure", PIMFolderService.class.getName()));
		updateFolderIntent.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC");
		updateFolderIntent.setDataAndType(folderUri, min);
		context.startService(updateFolderIntent);
	}
	
	/**
	 * fCursor must sit on a row in folderProjection's column order. The folder is disabled if its
	 * sync is on, then children are found by parent_remote_id equal to this folder's remote_id in
	 * the same account and handled recursively, depth first. Each level opens and closes its own
	 * cursor, so open cursors grow with tree depth.
	 */
	public static void disableChildFolderSync(final Context context, final Account acc, final Cursor fCursor) {
		if (fCursor.getInt(3) == 1) {// sync enabled
			disableFolderSync(context, acc.id, Uri.parse(fCursor.getString(4)), fCursor.getString(5));
		}
		final Cursor chCursor = context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri, folderProjection, "parent_remote_id=? and account_id=?",
				new String[] { fCursor.getString(2), Long.toString(acc.id) }, null);
		if (chCursor == null) {
			return;
		}
		try {
			while (chCursor.moveToNext()) {
				disableChildFolderSync(context, acc, chCursor);
			}
		} finally	{
			chCursor.close();
		}
	}

    /*
     * Looks up the provider account id by email address, -1 if there is none.
     */
	public static long getAccountId(final Context context, final android.accounts.Account acc) {
		final Cursor c = context.getContentResolver().query(Account.accountUri, EmailContent.ID_PROJECTION,
				"emailAddress=?", new String[] { acc.name }, null);
		// A null cursor and no matching row both give -1; if several rows share the address, the
		// first wins.
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return -1;
	}
	
	/**
	 * Returns null when the query gives no cursor, no row matches, or restoreFromCursor throws;
	 * the exception is logged and the cursor still closed.
	 */
	public static Account loadAccount(final android.accounts.Account acc, final Context context) {
		final Cursor c = context.getContentResolver().query(Account.accountUri, Account.accountProjection,
				"emailAddress=?", new String[] { acc.name }, null);
		if (c != null) {
			Account acct = null;
			try {
				if (c.moveToFirst()) {
					final Account restored = new Account();
					restored.restoreFromCursor(c);
					acct = restored;
				} else {
					AppLogger.warn("EWS-EAS", "Could not load account");
				}
			} catch (final Exception e) {
				AppLogger.error("EWS-EAS", e, "Exception loading account");
			} finally {
				c.close();
			}
			return acct;
		}
		return null;
	}
	
	/**
	 * Example: status 0x05 is written back as 0x45 and the completion is sent; status 0x45 causes
	 * nothing. A null cursor or missing row also sends nothing.
	 */
	public static void markEmailSyncCompleted(final Context context, final long accountId) {
		final String[] projection = new String[] { "status" };
		final Uri accountUri = ContentUris.withAppendedId(AccountsContract.accountsUri, accountId);
		final ContentResolver resolver = context.getContentResolver();
		try (final Cursor c = resolver.query(accountUri, projection, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				final int index = c.getColumnIndexOrThrow("status");
				final int status = c.getInt(index);
				//check to see if the account has been marked as init synced
				if ((status & 0x40) == 0) {
					AppLogger.info("EWS-EAS", "emailSyncCompleted for account:%d", accountId);
					//mark it so we know we have sent the command
					final ContentValues values = new ContentValues(1);
					values.put("status", status | 0x40);
					context.getContentResolver().update(accountUri, values, null, null);
					//send it
					PimNotifications.sendSyncComplete(context, accountId);
				}
			}
		} catch (final Exception e) {
			// Any failure in the read or update still sends the notification, so it can go out
			// twice.
			AppLogger.warnException("EWS-EAS", e,
					"Exception reading account status... sending emailSyncCompleted notification for account anyway.");
			PimNotifications.sendSyncComplete(context, accountId);
		}
	}
	
	/**
	 * Cancels the syncing notification before the completion check, which may send nothing if bit
	 * 0x40 is already set.
	 */
	public static void clearAccountSyncState(final Context context, final long accountId) {
		final AccountNotifier notifier = AccountNotifier.getInstance(context);
		notifier.cancelAccountSyncing(accountId);
		markEmailSyncCompleted(context, accountId);
	}
	
	/**
	 * Shows the syncing notification and sends a sync-started event; no account data is removed.
	 */
	public static void cleanUpAccount(final Context context, final Account account) {
		final AccountNotifier notifier = AccountNotifier.getInstance(context);
		notifier.notifyAccountSyncing(account);
		PimNotifications.sendSyncStarted(context, account.id);
	}

	/**
	 * The reset step (100) of the initial sync is done once the folder list is back; the initial
	 * sync goes on with its next step.
	 */
	public static void clearResetState(final Context context, final Account account) {
		InitialSync.saveSyncState(context, account.id, new CommandRequest(101));
	}

	public static boolean needsFullSyncById(final Context context, final long accountId) {

		// A row that cannot be restored gives false, so a missing account never asks for a full
		// sync.
		final Account account = Account.restoreAccount(context, accountId);
		if (account != null) {
			return needsFullSync(account);
		}
		return false;
	}
	
	public static boolean needsFullSync(final Account account) {
		// A null or "0" key means a full sync; wipeAccountContent writes "0" to force one.
		return account.syncKey == null || "0".equals(account.syncKey);
	}
	
	public static void updateSyncKey(final Context context, final Account account, final String newSyncKey) {
		final ContentValues values = new ContentValues(1);
		// A null key leaves the object's key unchanged and writes it back as is; otherwise the
		// caller's Account object is updated too.
		if (newSyncKey != null) {
			account.syncKey = newSyncKey;
		}
		AppLogger.info("EWS-EAS", "Update account:%d with new sync key:%s", account.id, account.syncKey);
		values.put("syncKey", account.syncKey);
		context.getContentResolver().update(account.getUri(), values, null, null);
	}
	
	public static void wipeAccountContent(final Context context, final Account account, final String photoId) {
		AppLogger.info("EWS-EAS", "Wiping all content for account %d", account.id);
		// Calendar and contacts are wiped by email address, tasks, notes and categories by account
		// id, then the account's folder rows are deleted.
		CalendarUtilities.wipeAccount(context, account.emailAddress);
		ContactsSync.wipeContacts(context, account.emailAddress, photoId);
		TaskHelper.wipeTaskContents(context, account.id);
		NoteUtils.wipeNoteContents(context, account.id);
		CategoryWiper.wipeCategories(context, account.id);
		context.getContentResolver().delete(FolderContract.FolderColumns.folderNotifyUri, "account_id=?",
				new String[] { Long.toString(account.id) });
		AppLogger.debug("EWS-EAS", "Resetting sync key for account %d", account.id);
		// Resetting the key and bit 0x40 last makes the next sync full and lets its completion be
		// announced again.
		updateSyncKey(context, account, "0");
		AppLogger.debug("EWS-EAS", "Resetting initial sync flag for account %d", account.id);
		clearInitialSyncFlag(context, account.id);
	}
	
	public static void clearInitialSyncFlag(final Context context, final long accountId) {
		final String[] projection = new String[] { "status" };
		final Uri accountUri = ContentUris.withAppendedId(AccountsContract.accountsUri, accountId);
		// Unlike markEmailSyncCompleted, query and update errors are not caught here and reach the
		// caller.
		try (final Cursor c = context.getContentResolver().query(accountUri, projection, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				final int index = c.getColumnIndexOrThrow("status");
				final int status = c.getInt(index);
				if ((status & 0x40) != 0) {
					final ContentValues values = new ContentValues(1);
					values.put("status",
							status & ~0x40);
					context.getContentResolver().update(accountUri, values, null, null);
				}
			}
		}
	}
	
	public static void syncFolderByType(final Context ctx, final int ftype, final long accountId, final long folderId) {
		// Types are reduced to their base first, so 51 acts like 42; calendar (41) and all email
		// types (21) request nothing.
		switch (getBaseType(ftype)) {
		case 42:
		case 51:
			FolderUtils.requestFolderSync(ctx, folderId);
			break;
		case 43:
			TaskHelper.requestFolderSync(ctx, accountId, folderId);
			break;
		case 46:
			NoteUtils.requestFolderSync(ctx, accountId, folderId);
			break;
		default:
		}
	}

	private static int getPolicyFlags(final int type, final int supportedFlags){
		int flags = 0;
		// 0x0800 applies to types 21, 1, 5 and 6; 0x0400 also to type 4.
		if ((type == 21 || type == 1 || type == 5 || type == 6) &&
				(supportedFlags & 0x0800) > 0)
			flags |= 0x0800;
		if ((type == 21 || type == 1 || type == 5 || 
				type == 4 || type == 6) &&
				(supportedFlags & 0x0400) > 0)
			flags |= 0x0400;
		return flags;
	}
	
	private static int getSharedFlags(final int type, final int supportedFlags){
		int flags = 0;

		// Bits 0x3000, 0x0008, 0x0004 and 0x0010 are passed on for every type above 40. Example:
		// type 43 with supported 0x1FFFF gives 0x303C.
		flags |= supportedFlags & 0x3000;
		flags |= supportedFlags & 0x0008;
		flags |= supportedFlags & 0x0004;
		flags |= supportedFlags & 0x0010;
		if (type == 41 || type == 52) {
			flags |= supportedFlags & 0x4000;
			flags |= supportedFlags & 0x10000;
			flags |= supportedFlags & 0x8000;
		} else if(type == 43 || type == 50  ||
				type == 46 || type == 49){
			flags |= supportedFlags & 0x0020;
		}
		return flags;
	}
	
	public static int maskFlags(final int flags, final int ftype){
		// Returns -1 when the flags under mask 0x1FC3D already equal ftype. Otherwise those bits
		// are replaced by ftype: flags 0x0303, ftype 0x0021 gives 0x0302|0x0021 = 0x0323.
		if (((0x1FC3D & flags) ^ ftype) == 0)
			return -1;
		return (flags & ~0x1FC3D) | ftype;
	}
	
	public static int getTypeMask(final int type){
		switch(type){
		case 41:
		case 52:
		case 60:
			// Only these types keep 0x4000, 0x8000 and 0x10000, the bits getSharedFlags adds for
			// 41 and 52.
			return 0x1FC3D;
		default:
		}
		return 0x3C3D;
	}
	
	public static int getBaseType(final int type) {
		switch (type) {
		case 41:
		case 52:
			return 41;
		case 42:
		case 51:
			return 42;
		case 43:
		case 50:
			return 43;
		case 46:
		case 49:
			return 46;
		default:
			// Every unlisted type, including all email types, maps to 21.
			return 21;
		}
	}
	
	public static String getTypeName(final int type){
		switch(type){
		case 41:
		case 52:
			return "Calendar";
		case 42:
		case 51:
			return "Contacts";
		case 43:
		case 50:
			return "Tasks";
		case 46:
		case 49:
			return "Notes";
		default:
		}
		// Unlisted types, as in getBaseType, count as email.
		return "Email";
	}
	
	private EasAccountHelper(){}
}
