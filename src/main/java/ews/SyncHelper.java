/*
 * Gathers EWS sync helpers: whether a content provider may sync for an account, which folder
 * loader and folder sync operation to build for a folder type, lookback and sync-key helpers, and
 * short log forms of long strings. It also keeps a per-account initial-sync state in SettingsStore
 * under SYNC_STATE_KEY. The state moves from initial (0, also read when nothing is stored) to
 * started (1) to complete (2). The four state methods are synchronized on the class, so their
 * read-then-write steps do not interleave within one process. updateSyncEnabled changes a
 * provider's syncable flag only when it differs from the request, and then notifies unless the
 * change came from resources.
 */
package ews;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.torrarel.EasAccountHelper;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import app.common.Logger2;
import contacts.ews2.ContactsMoveFinder;
import contacts.ews.FolderContactSync;
import email.ews.sync.ItemDeleteUpdateParser;
import exchange.ews.EwsClient;
import app.folder.MoveItemGrouper;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import app.job.TaskGroup;
import license.ConciergeLicenses;
import license.LicensedPackage;
import exchange.sync.FolderItemsLoader;
import app.notes.sync.NoteSyncTask;
import notes.sync.NoteFlagsUpdater;
import app.notification4.AccountNotifier;
import app.galsarel.provider.MessageContract;
import app.util.SettingsStore;
import app.account.setup.MessageStore;
import ews.sync2.FolderMoveOperation;
import ews.sync2.FolderSyncManager;
import ews.task.TaskLoader;
import sync.tasks.TaskUpdateOperation;
import folder.util.FolderUtils;

/**
* Utility class for syncing data specific to Exchange
*/
public final class SyncHelper {
    /**
    * Check if the specified provider authority is enabled for sync for both android
    * and our provider
    *
    * @param account                 Account to sync
    */
    public static boolean isSyncEnabled(final Context context,
                                        final Account account,
                                        final String providerAuth) {
        // Null or empty yields false before the switch, which would throw NullPointerException on
        // a null String.
        if(TextUtils.isEmpty(providerAuth)) {
            return false;
        }

        switch(providerAuth) {
            // Calendar and contacts need auto-sync plus getIsSyncable above 0, since 0 means not
            // syncable and a negative value means unknown. Notes, tasks and every other authority
            // instead need a license check through isSyncAllowed.
            case CalendarContract.AUTHORITY:
                return ContentResolver.getSyncAutomatically(account, providerAuth)
                       && ContentResolver.getIsSyncable(account, providerAuth) > 0;

            case "com.garrobex.note.provider":
                return ContentResolver.getSyncAutomatically(account, providerAuth)
                       && app.account.setup.SyncHelper.isSyncAllowed(context, ConciergeLicenses.NOTES);

            case "com.garrobex.task.provider":
                return ContentResolver.getSyncAutomatically(account, providerAuth)
                       && app.account.setup.SyncHelper.isSyncAllowed(context, ConciergeLicenses.TASKS);

            case ContactsContract.AUTHORITY:
                return ContentResolver.getSyncAutomatically(account, providerAuth)
                       && ContentResolver.getIsSyncable(account, providerAuth) > 0;

            // Any other authority, mail included, needs auto-sync and the HUB license.
            default:
                return ContentResolver.getSyncAutomatically(account, providerAuth)
                       && app.account.setup.SyncHelper.isSyncAllowed(context, ConciergeLicenses.HUB);
        }
    }

    /**
    * Creates an appropriate account sync task
    *
    * @param account     The account being synced
    */
    public static FolderSyncManager createAccountSyncTask(final Context ctx,
                                                          final EwsClient ewsClient,
                                                          final com.garrobex.email.provider.contract.Account account,
                                                          final boolean allowAggressive) {
        // Thin wrapper that passes allowAggressive through to FolderSyncManager.
        return new FolderSyncManager(ctx, ewsClient, account, allowAggressive);
    }

    /**
    * Creates an appropriate folder synchronizer
    */
    public static MoveItemGrouper createSyncer(final Context context,
                                               final long mailboxId,
                                               final int folderType) {
        // Tasks, notes and contacts pairs get their own loader. The calendar pair, drafts and mail
        // fall to FolderItemsLoader.
        switch (folderType) {
            case 43:
            case 50:
                return new TaskLoader(context, mailboxId, folderType);

            case 46:
            case 49:
                return new NoteSyncTask(context, mailboxId, folderType);

            case 42:
            case 51:
                return new ContactsMoveFinder(context, mailboxId, folderType);

            default:
                return new FolderItemsLoader(context, mailboxId, folderType);
        }
    }

    /**
    * Creates an appropriate folder sync task based on the provided folder
    *
    * @param account    the account being synced
    * @param folder     the folder being synced
    *
    * @return suitable folder sync for this folder
    */
    public static FolderMoveOperation createFolderSync(final Context context,
                                                       final EwsClient ewsClient,
                                                       final com.garrobex.email.provider.contract.Account account,
                                                       final FolderValue folder,
                                                       final String syncKey,
                                                       final TaskGroup progress) {
        // Uses the same grouping as createSyncer. Calendar and mail types go to
        // ItemDeleteUpdateParser. syncKey is passed unchanged and may be null when it comes from
        // getFolderSyncKey.
        switch (folder.type) {
            case 43:
            case 50:
                return new TaskUpdateOperation(context,
                                               ewsClient,
                                               account,
                                               folder,
                                               syncKey,
                                               progress);

            case 46:
            case 49:
                return new NoteFlagsUpdater(context,
                                            ewsClient,
                                            account,
                                            folder,
                                            syncKey,
                                            progress);

            case 42:
            case 51:
                return new FolderContactSync(context,
                                             ewsClient,
                                             account,
                                             folder,
                                             syncKey,
                                             progress);

            default:
                return new ItemDeleteUpdateParser(context,
                                                  ewsClient,
                                                  account,
                                                  folder,
                                                  syncKey,
                                                  progress);
        }
    }

    /**
     * A separator follows every value, the last included, so ["a","b"] gives "a;b;". A null or
     * empty list gives "".
     */
    public static String joinSeparated(final List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        for (final String string : values) {
            builder.append(string);
            builder.append(';');
        }

        return builder.toString();
    }

    /** Returns the current maximum look back timespan. */
    public static long getSyncLookBackMillis(final com.garrobex.email.provider.contract.Account account) {
        // Codes 1 to 6 map to 1, 3, 7, 14, 31 and 90 days. For example, code 5 gives 31 ×
        // 86,400,000 = 2,678,400,000 ms. Any other code, such as 0, returns Long.MAX_VALUE.
        switch (account.syncLookback) {
            case 1:
                return TimeUnit.DAYS.toMillis(1);

            case 2:
                return TimeUnit.DAYS.toMillis(3);

            case 3:
                return TimeUnit.DAYS.toMillis(7);

            case 4:
                return TimeUnit.DAYS.toMillis(14);

            case 5:
                return TimeUnit.DAYS.toMillis(31);

            case 6:
                return TimeUnit.DAYS.toMillis(90);

            default:
                return Long.MAX_VALUE;
        }
    }

    public static String getFolderSyncKey(final FolderValue folder) {
        // A stored "0" is read as no key (null), matching describeSyncKey, which labels "0" as
        // Initial. Any other value, null included, is returned as is.
        return "0".equals(folder.sync3) ? null : folder.sync3;
    }

    /**
     * Every read passes SYNC_STATE_INITIAL as the default, so an account with no stored value
     * counts as initial.
     */
    private static final String SYNC_STATE_KEY = "__intital_sync_state__";

    private static final int SYNC_STATE_INITIAL = 0;
    private static final int SYNC_STATE_STARTED = 1;
    private static final int SYNC_STATE_COMPLETE = 2;

    private static final String SETTINGS_STORE_TYPE = "ews";

    /**
     * Only the move from 0 to 1 happens here. Calls during a started or completed sync change
     * nothing, so cleanUpAccount runs once per initial sync.
     */
    public static synchronized void markInitialSyncStarted(final Context ctx, final com.garrobex.email.provider.contract.Account account) {
        // only mark initial sync if we are at that stage.
        if (SettingsStore.readIntSetting(ctx, account.id, SYNC_STATE_KEY, SYNC_STATE_INITIAL, SETTINGS_STORE_TYPE) == SYNC_STATE_INITIAL) {
            Logger2.info("EWS", "Initial sync has started for account:%d", account.id);
            SettingsStore.saveIntSetting(ctx, account.id, SYNC_STATE_KEY, SYNC_STATE_STARTED, SETTINGS_STORE_TYPE);

            EasAccountHelper.cleanUpAccount(ctx, account);
        }
    }

    public static synchronized void markInitialSyncComplete(final Context ctx, final long accountId) {
        // Moves the state from 0 or 1 to 2. If it is already complete, nothing happens, so
        // clearAccountSyncState runs once until resetInitialSync.
        if (SettingsStore.readIntSetting(ctx, accountId, SYNC_STATE_KEY, SYNC_STATE_INITIAL, SETTINGS_STORE_TYPE) != SYNC_STATE_COMPLETE) {
            Logger2.info("EWS", "Initial sync has completed for account:%d", accountId);
            SettingsStore.saveIntSetting(ctx, accountId, SYNC_STATE_KEY, SYNC_STATE_COMPLETE, SETTINGS_STORE_TYPE);

            EasAccountHelper.clearAccountSyncState(ctx, accountId);
        }
    }

    public static synchronized boolean isInitialSyncComplete(final Context ctx, final long accountId) {
        return SettingsStore.readIntSetting(ctx, accountId, SYNC_STATE_KEY, SYNC_STATE_INITIAL, SETTINGS_STORE_TYPE) == SYNC_STATE_COMPLETE;
    }

    /**
    * Returns true if the sync extras request a folder sync whose first folder id is the
    * id of the given folder.
    */
    public static boolean isFolderSyncRequested(final FolderValue folder,
                                                final Bundle settings) {
        // Both conditions must hold: the folder-sync flag is set and there is no message update
        // count. Only the first id is then compared, so ids [7, 9] with folder id 9 give false.
        if (settings.getBoolean("__enableFolderSync__", false)
                && !settings.containsKey("__messageUpdateCount__")) {
            Long[] folderIds = FolderUtils.getMailboxIdsFromBundle(settings);
            return folderIds != null && folderIds[0].equals(folder.id);
        }

        return false;
    }

    public static void requestFullSync(final Account ewsAccount) {
        // "__enableFolderSync__" is the flag that isFolderSyncRequested checks on the receiving
        // side.
        final Bundle settings = new Bundle(2);
        settings.putBoolean("force", true);
        settings.putBoolean("__enableFolderSync__", true);

        ContentResolver.requestSync(ewsAccount,
                                    app.account.setup.SyncHelper.getSyncableProvider(ewsAccount),
                                    settings);
    }

    public static void requestSync(final Context context, final Account account) {
        Logger2.verbose("EWS", "Requesting sync for account %s", account);
        final String provider = app.account.setup.SyncHelper.getSyncableProvider(account);
        // The extras are empty, so this sync does not carry the folder-sync flag that
        // requestFullSync sets.
        DozeAccountSyncHelper.requestSync(account, provider,
                                          Bundle.EMPTY,
                                          MessageStore.getSyncComponentName(provider),
                                          context);
    }

    public static synchronized void resetInitialSync(final Context context, final com.garrobex.email.provider.contract.Account account) {
        // Removing the setting, rather than writing a value, returns the state to initial because
        // reads default to SYNC_STATE_INITIAL. markInitialSyncStarted will then act again.
        SettingsStore.removeSetting(context, account.id, SYNC_STATE_KEY, SETTINGS_STORE_TYPE);
        EasAccountHelper.cleanUpAccount(context, account);
    }

    public static String abbreviateValue(final String item) {
        if (TextUtils.isEmpty(item)) {
            return "unknown";
        }

        // A 25-character value becomes its first 9 characters, "..", and its last 9, which is 20
        // characters. A value of exactly 20 is kept whole.
        if (item.length() > 20) {
            return item.substring(0, 9) + ".." + item.substring(item.length() - 9);
        }
        return item;
    }

    public static String describeSyncKey(final String syncKey) {
        if (TextUtils.isEmpty(syncKey) || "0".equals(syncKey)) {
            return "Initial";
        }

        // Works like abbreviateValue but appends the original length. A 30-character key becomes
        // its first 9 characters, "..", its last 9, then "[30]".
        if (syncKey.length() > 20) {
            return String.format(Locale.ROOT, "%s..%s[%d]",
                                 syncKey.substring(0, 9),
                                 syncKey.substring(syncKey.length() - 9),
                                 syncKey.length());
        }
        return syncKey;
    }

    public static void updateSyncEnabled(final Context context,
                                         final com.garrobex.email.provider.contract.Account mailboxAccount,
                                         final Account android,
                                         final int folderType,
                                         final boolean fromResource,
                                         final boolean enabled) {
        // Only types 1, 46, 43, 42 and 41 are handled; any other type, including the paired 49 to
        // 52, changes nothing. Mail, contacts and calendar use the HUB license, while notes and
        // tasks use their own.
        switch (folderType) {
            case 1:
                applySyncSetting(context, mailboxAccount, android, folderType,
                                 MessageContract.AUTHORITY, ConciergeLicenses.HUB,
                                 fromResource, enabled);
                break;

            case 46:
                applySyncSetting(context, mailboxAccount, android, folderType,
                                 "com.garrobex.note.provider", ConciergeLicenses.NOTES,
                                 fromResource, enabled);
                break;

            case 43:
                applySyncSetting(context, mailboxAccount, android, folderType,
                                 "com.garrobex.task.provider", ConciergeLicenses.TASKS,
                                 fromResource, enabled);
                break;

            case 42:
                applySyncSetting(context, mailboxAccount, android, folderType,
                                 ContactsContract.AUTHORITY, ConciergeLicenses.HUB,
                                 fromResource, enabled);
                break;

            case 41:
                applySyncSetting(context, mailboxAccount, android, folderType,
                                 CalendarContract.AUTHORITY, ConciergeLicenses.HUB,
                                 fromResource, enabled);
                break;
        }
    }

    private static void applySyncSetting(final Context context,
                                         final com.garrobex.email.provider.contract.Account account,
                                         final Account android,
                                         final int folderType,
                                         final String authority,
                                         final LicensedPackage block,
                                         final boolean fromResources,
                                         final boolean enabled) {
        // This acts only when the current syncable flag differs from the request, so repeating a
        // call with the same value neither writes nor notifies again.
        if (app.account.setup.SyncHelper.isSyncable(android, authority) != enabled) {
            app.account.setup.SyncHelper.setSyncableForAccount(context, android, authority, block, enabled);

            // A change that comes from resources updates the flag but skips the AccountNotifier
            // notification.
            if(!fromResources) {
                AccountNotifier.getInstance(context).notifySyncEnabledChanged(account, folderType, enabled);
            }
        }
    }
}
