package com.garrobex.email.account.service;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.account.SecurityPolicy;
import com.garrobex.email.provider.EmailMenuProvider;
import com.garrobex.email.provider.EmailProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.pimbase.service.PimBaseService;
import com.google.common.collect.ImmutableList;

import app.account.setup.AccountHelper;
import app.account.setup.FolderSyncStore;
import app.account.setup.MessageStore;
import app.account.setup.SyncHelper;
import app.calllog.AccountUtilities;
import app.common.PackageStatus;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import account.reconcile.AccountReconciler;
import common.ServiceStarter;
import device.LogTags;
import folder.util.SyncUriBuilder;
import query.QueryBuilder;
import query2.Criteria;
import util.PimLog;

import settings.OnetimeInitStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sync.SyncBundles;

import database.MailDatabaseHelper;

import resources.StringResources;

/**
 * Background service that reacts to boot, upgrade, pause/resume, locale, package and device-policy
 * events by reconciling email accounts and refreshing provider sync status.
 */
public class EmailBroadcastProcessorService extends PimBaseService {

    private final static ComponentName caldavSyncService = new ComponentName("com.garrobex.infrastructure", "com.garrobex.caldav.CalDAVSyncService");

    /**
     * Static so that a change arriving through the static onSystemAccountChanged while paused
     * survives until onHandlePimResume replays it; only onSystemAccountsUpdated clears it.
     */
    private static boolean systemAccountChangePending = false;

    /**
     * Collapses a burst of locale-change events into a single folder refresh; set when the timer
     * is armed and cleared after the refresh has run.
     */
    private boolean folderRefreshScheduled = false;

    public EmailBroadcastProcessorService() {
        super(EmailBroadcastProcessorService.class);
    }

    /**
     * The action string and the "message_code" key must match what onHandlePimIntent checks; a
     * missing extra reaches SecurityPolicy as -1.
     */
    static public void sendDevicePolicyMessage(Context context, int messageCode) {
        Intent i = new Intent(context, EmailBroadcastProcessorService.class);
        i.setAction("com.garrobex.email.devicepolicy");
        i.putExtra("message_code", messageCode);
        ServiceStarter.start(context, i);
    }

    /**
     * This service's handling of one intent, run on the caller's thread: EmailBroadcastProcessorWorker
     * hands on each broadcast it is given.
     */
    static void handle(Context context, Intent intent) {
        final EmailBroadcastProcessorService service = new EmailBroadcastProcessorService();
        service.attachBaseContext(context);
        service.onHandleIntent(intent);
    }

    /**
     * Static (stateless) utility to add email accounts and start necessary services.
     */
    private static void reconcileAndStartServices(Context context) {
        // Account setup runs before services start and menu items refresh; boot, upgrade and
        // system-account changes all share this path.
        PimLog.info(LogTags.TAG, "Begin ReconcileAndStartServices");

        AccountReconciler.reconcileAccounts(context);
        EmailServiceUtils.startServices(context);
        EmailMenuProvider.registerMenuUris(context);
    }

    private void syncProviderStatus(String packageName) {
        // A null package name is ignored, and so is the infrastructure package, whose own install
        // or removal never triggers a status update.
        if (packageName != null && !"com.garrobex.infrastructure".equals(packageName)) {
            SyncHelper.refreshSyncState(this, packageName);
        }
    }

    private static void updateOwnedProvidersSyncStatusAfterBoot(Context context) {
        PimLog.info(LogTags.TAG, "Update owned providers sync status after boot");
        SyncHelper.refreshSyncState(context, "com.garrobex.hub");
        SyncHelper.refreshSyncState(context, "com.garrobex.tasks");
        SyncHelper.refreshSyncState(context, "com.garrobex.notes");
    }

    /**
     * Remove any legacy accounts from the accounts database
     */
    private void removeLegacyAccounts() {
        // Get all the legacy account ids
        final List<Long> legacyAccountIds = getLegacyAccountIds();
        // A null list counts as zero accounts, so nothing is deleted and no policies are cleared.
        final int numAccountIds = legacyAccountIds != null ? legacyAccountIds.size() : 0;
        PimLog.warn(PimLog.TAG, "removeLegacyAccounts() - %d accounts to delete", numAccountIds);

        if (numAccountIds > 0) {
            // Prepare the where clause
            final StringBuilder whereClause = new StringBuilder();
            // Builds one placeholder per id: three ids give "_id IN (?,?,?)" with whereArgs such
            // as {"4","7","9"}.
            whereClause.append("_id").append(" IN (");

            // Prepare the array of arguments
            final String[] whereArgs = new String[numAccountIds];

            // Loop through all the account Ids and appended to the where clause and add to the where args
            for (int i = 0; i < numAccountIds; i++) {
                whereClause.append("?");
                whereClause.append(i + 1 < numAccountIds ? "," : "");
                whereArgs[i] = legacyAccountIds.get(i).toString();
            }

            whereClause.append(")");

            // Delete the UI account entries of the accounts
            for (Long accountId : legacyAccountIds) {
                // UI account rows are removed one at a time before the single bulk delete of the
                // account rows.
                getContentResolver().delete(EmailProvider.uiUri("uiaccount", accountId), null, null);
            }

            // Delete the legacy accounts from the accounts table
            getContentResolver().delete(AccountsContract.CONTENT_URI, whereClause.toString(), whereArgs);

            // Delete all the cached policies
            SecurityPolicy.getInstance(this).clearPolicies();
        }
    }

    /**
     * Sets the delete policy flags of all existing IMAP accounts.
     */
    /* package */
    static void setImapDeletePolicy(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Columns are read by position in Account.accountProjection: 0 is the account id, 7 the
        // host-auth id and 9 the flags. Reordering that projection changes what this method reads.
        Cursor c = resolver.query(Account.accountUri, Account.accountProjection, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long hostId = c.getLong(7);
                    HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, hostId);
                    if (hostAuth != null) {
                        // Check for an IMAP account
                        if (context.getString(StringResources.protocol_imap).equals(hostAuth.protocol)) {
                            int deletePolicy = c.getInt(9);
                            // Clears both bits under mask 0xc and then sets 8, so bit 3 ends set,
                            // bit 2 ends cleared, and all other bits are kept; e.g. flags 0x5
                            // become 0x9.
                            deletePolicy &= ~0xc;
                            deletePolicy |= 8;
                            ContentValues cv = new ContentValues();
                            cv.put("flags", deletePolicy);
                            long accountId = c.getLong(0);
                            Uri uri = ContentUris.withAppendedId(Account.accountUri, accountId);
                            resolver.update(uri, cv, null, null);
                        }
                    } else {
                        // An account whose host auth cannot be restored is logged and skipped, and
                        // the loop goes on.
                        PimLog.error(LogTags.TAG, "Unable to set IMAP delete policy");
                    }
                }
            } finally {
                c.close();
            }
        } else {
            PimLog.error(LogTags.TAG, "%s - null database cursor", PimLog.currentMethodName());
        }
    }

    /**
     * Only the first system account's subtype is checked. If it is set, all are assumed set and
     * nothing is written.
     */
    private void ensureAccountSubtypes(Context context) {
        // Create a list of accounts
        AccountManager am = AccountManager.get(context);
        List<android.accounts.Account> systemAccounts = AccountHelper.getSystemAccounts(context);
        if (systemAccounts.isEmpty()) {
            // Nothing to do here
            return;
        }

        // Only the first system account is checked for a subtype
        String subType = am.getUserData(systemAccounts.get(0), "bb_account_subtype");
        if (!TextUtils.isEmpty(subType)) {
            // The subtypes are already set.
            return;
        }

        // We have system accounts, without the account subtype in their user data.
        // Use what we have saved to update these system accounts.
        List<Account> items = AccountHelper.getAllEmailAccounts(context);
        addMissingAccountSubtypeToUserData(context, items, systemAccounts);
    }

    private void addMissingAccountSubtypeToUserData(Context context,
                                                    List<Account> accounts, List<android.accounts.Account> systemAccounts) {
        PimLog.debug(LogTags.TAG, "addMissingAccountSubtypeToUserDataInternal");

        AccountManager am = AccountManager.get(context);

        // Email accounts are matched to system accounts by address equal to the system account
        // name. The break stops at the first match, so a duplicate address takes its subtype from
        // the first email account listed.
        for (android.accounts.Account sa : systemAccounts) {
            for (Account account : accounts) {
                if (!account.emailAddress.equals(sa.name)) {
                    continue;
                }

                // We found a match, update subtype
                EmailServiceUtils.EmailServiceInfo info =
                        EmailServiceUtils.getServiceInfoForAccount(context, account.getId());
                if (info != null) {
                    am.setUserData(sa, "bb_account_subtype", info.accountType);
                } else {
                    PimLog.warn(LogTags.TAG,
                            "Unable to retrieve EmailServiceInfo for account %d - not updating subtype",
                            account.getId());
                }
                break;
            }
        }
    }

    private void initAppContextServices() {
        SyncBundles.initialize(getApplicationContext());
    }

    /**
     * While paused only a flag is set, and onHandlePimResume runs the reconcile later, so several
     * changes during a pause lead to one reconcile.
     */
    static void onSystemAccountChanged(Context context) {
        if (isPaused()) {
            PimLog.info(PimLog.TAG, "skipping onSystemAccountChanged as we are paused.");
            systemAccountChangePending = true;
        } else {
            onSystemAccountsUpdated(context);
        }
    }

    /**
     * Returns an empty list, never null, when the query gives no cursor.
     */
    private List<FolderValue> getFoldersForAccount(Long accountId) {
        List<FolderValue> folders = new ArrayList<FolderValue>();
        Cursor cursor = null;

        // Get the mail folders for the account
        try {
            ContentQuery query = new QueryBuilder()
                    .setProjection(FolderContract.FolderColumns.fullFolderProjection)
                    .setUri(FolderContract.FolderColumns.folderUri)
                    .addWhere(Criteria.equal("account_id",
                            accountId))
                    .addWhere(Criteria.equal("mime_type",
                            SyncBundles.MAIL_TYPE))
                    .build();

            cursor = getApplicationContext().getContentResolver().query(
                    query.getUri(), query.getProjection(),
                    query.getSelection(), query.getSelectionArgs(),
                    query.getSortOrder());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FolderValue folder = new FolderValue(cursor);
                    folders.add(folder);
                }
            } else {
                PimLog.error(LogTags.TAG, "%s - null database cursor", PimLog.currentMethodName());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return folders;
    }

    /**
     * Get all the accounts from the accounts table that need to be removed
     *
     * @return List of account Ids
     */
    private List<Long> getLegacyAccountIds() {
        //Prepare the list of account types to delete
        String[] legacyAccountTypes = new String[]{
                getString(StringResources.account_type_pre_launch),
                getString(StringResources.account_type_pre_launch_exchange),
                getString(StringResources.account_type_pre_launch_pop3)
        };

        // The three placeholders match the three entries of legacyAccountTypes, and both must
        // change together. A null cursor gives an empty list; otherwise the list is immutable.
        final Cursor accountsCursor = getContentResolver().query(AccountsContract.CONTENT_URI, AccountsContract.PROJECTION,
                "type IN (?,?,?)", legacyAccountTypes, null);
        if (accountsCursor == null) {
            return Collections.emptyList();
        }

        final ImmutableList.Builder<Long> accountIdsToDelete = ImmutableList.builder();
        try {
            while (accountsCursor.moveToNext()) {
                accountIdsToDelete.add(accountsCursor.getLong(0));
            }
        } finally {
            accountsCursor.close();
        }

        return accountIdsToDelete.build();
    }

    /**
     * Recomputes each folder's display name from its type and current display name, then writes
     * each folder back with its own update.
     */
    private void refreshFolderDisplayNames() {
        // Get all the IMAP and POP3 account ids
        List<Long> accountIds = getImapAndPop3AccountIds();

        // Get the folders for the accounts
        List<FolderValue> folders = new ArrayList<FolderValue>();
        for (Long accountId : accountIds) {
            folders.addAll(getFoldersForAccount(accountId));
        }

        // Loop through the folders
        for (final FolderValue folder : folders) {
            // Get the display name from the name and update the folder
            folder.name = FolderSyncStore.getTypeName(
                    getApplicationContext(), folder.type, folder.name);

            // Update the folder in the folders provider
            getApplicationContext().getContentResolver().update(
                    SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folder.id, true),
                    folder.toContentValues(true), null, null);
        }
    }

    /**
     * One-time initialization runs first, so its database setup and IMAP flag changes are done
     * before accounts are reconciled and services start.
     */
    private void runStartupMaintenance() {
        // Run the one-time initialization steps that have not been done yet.
        runOnetimeInitialization();

        // Update the sync status of all the BB owned providers
        updateOwnedProvidersSyncStatusAfterBoot(this);

        // Reconcile system accounts and start providers.
        reconcileAndStartServices(this);

        // Initialize services used by entire app.
        initAppContextServices();

        AccountHelper.ensureAccountPrefs(this);

        AccountHelper.checkAccountChannels(this);
    }

    /** Static (stateless) route to respond to system account changes */
    private static void onSystemAccountsUpdated(Context context) {
        PimLog.info(LogTags.TAG, "System accounts updated.");

        reconcileAndStartServices(context);
        // Cleared after the reconcile, so a deferred change is replayed only once.
        systemAccountChangePending = false;
    }

    /**
     * Does the one-time initialization work
     */
    private void runOnetimeInitialization() {
        // Get the stored one-time initialization version
        final OnetimeInitStore store = OnetimeInitStore.getInstance(this);
        // Steps run in ascending order, each raising currentVersion. A stored 0 runs steps 1 and 2
        // and saves 2, a stored 1 runs only step 2, and a stored 2 runs nothing and writes
        // nothing. New steps go after these with the next number.
        final int onetimeVersion = store.getVersion();
        int currentVersion = onetimeVersion;

        // Do the one-time initialization if necessary
        if (onetimeVersion < 1) {
            PimLog.info(LogTags.TAG, "Onetime initialization: 1");

            MailDatabaseHelper.getInstance(this).initialize();
            currentVersion = 1;
        }

        if (currentVersion < 2) {
            PimLog.info(LogTags.TAG, "Onetime initialization: 2");

            EmailBroadcastProcessorService.setImapDeletePolicy(this);
            currentVersion = 2;
        }

        // Saved only after every step has returned; if a step throws, nothing is saved and all
        // pending steps run again on the next boot.
        if (currentVersion != onetimeVersion) {
            // Save the version
            store.setVersion(currentVersion);

            PimLog.info(LogTags.TAG, "Onetime initialization: completed.");
        }
    }

    // BEGIN -- Implement abstact methods from PimBaseService

    @Override
    protected void onHandlePimPause() {
    }

    /**
     * An upgrade only reconciles accounts; one-time initialization runs at boot, and legacy
     * cleanup runs on resume.
     */
    @Override
    protected void onHandleUpgrade() {
        PimLog.info(PimLog.TAG,
                "EmailBroadcastProcessorService, handle upgrade (paused:%b)",
                isPaused());
        reconcileAndStartServices(this);
    }

    @Override
    protected void onHandleBootCompleted() {
        runStartupMaintenance();
    }

    @Override
    public void onHandleLocaleChanged() {
        // Events within 500 ms of the first are absorbed. The refresh runs on the Timer's own
        // thread, not on the thread that handles intents.
        if (!folderRefreshScheduled) {
            folderRefreshScheduled = true;
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshFolderDisplayNames();

                    folderRefreshScheduled = false;
                    t.cancel();
                }
            }, 500L);
        }
    }

    @Override
    protected void onHandlePimIntent(Intent intent) {
        String action = intent.getAction();
        PimLog.debug(PimLog.TAG, "Received: %s", action);

        if ("com.garrobex.email.devicepolicy".equals(action)) {
            // -1 when the extra is missing.
            int messageCode = intent.getIntExtra("message_code", -1);

            SecurityPolicy.handleDevicePolicyMessage(this, messageCode);
        } else if ("com.garrobex.intent.action.PACKAGE_ADDED".equals(action) ||
                "com.garrobex.intent.action.PACKAGE_REMOVED".equals(action)) {
            final String packageName = PackageStatus.getPackageName(intent.getData());
            syncProviderStatus(packageName);
        } else if ("com.garrobex.tasks.L_STATE_CHANGED".equals(action)) {
            syncProviderStatus("com.garrobex.tasks");
        } else if ("com.garrobex.notes.L_STATE_CHANGED".equals(action)) {
            syncProviderStatus("com.garrobex.notes");
        }
    }

    @Override
    protected void onHandlePimResume() {
        // Replays a system-account change that was deferred while paused.
        if (systemAccountChangePending) {
            PimLog.info(PimLog.TAG, "onHandlePimResume, calling onSystemAccountChanged now...");
            onSystemAccountsUpdated(this);
        }

        // Runs on every resume; once no legacy accounts remain it only queries.
        removeLegacyAccounts();

        ensureAccountSubtypes(this);
        //This will encrypt all passwords if it has not already happened
        encryptAccountPasswords(this);

        AccountHelper.checkAccountChannels(this);
    }

    @Override
    protected void onHandleStartingAccounts() {
        PimLog.info(PimLog.TAG, "EmailBroadcastProcessorService - ACTION_STARTING_ACCOUNTS");

        SyncHelper.refreshSyncState(this, "com.garrobex.hub");
        SyncHelper.refreshSyncState(this, "com.garrobex.tasks");
        SyncHelper.refreshSyncState(this, "com.garrobex.notes");

        PimLog.info(PimLog.TAG, "EmailBroadcastProcessorService - Load Email DozeJobs");

        // Schedule the email doze jobs
        final String[] hubFlavours = new String[]{"com.garrobex.email.unified", "com.android.calendar"};
        // The unified email jobs are tied to both the unified account type and the calendar
        // authority, while the CalDAV job below is tied only to the calendar.
        DozeAccountSyncHelper.loadDozeJobsForAccounts("com.garrobex.email.unified", hubFlavours, MessageStore.getSyncComponentName("com.garrobex.email.unified"), this);

        PimLog.info(PimLog.TAG, "EmailBroadcastProcessorService - Load CalDav DozeJobs");

        // Schedule the CalDav doze job
        DozeAccountSyncHelper.loadDozeJobsForAccounts("com.garrobex.dav.caldav", new String[]{"com.android.calendar"}, caldavSyncService, this);
    }

    // END -- Implement abstract methods from PimBaseService

    /**
     * Encrypt account passwords stored in the android account manager if they have not been encrypted.
     */
    /* package */ void encryptAccountPasswords(Context context) {
        // Safe to run repeatedly: the flag is checked before encrypting, so a password is never
        // encrypted twice.
        List<android.accounts.Account> accounts = AccountHelper.getSystemAccounts(context);
        AccountManager accountManager = AccountManager.get(context);

        // The user data flag "encrypted_password" is TRUE once the account's password has been encrypted.
        for (android.accounts.Account account : accounts) {
            // Load previous user data for the flag "encrypted_password".
            boolean passwordWasEncrypted = Boolean.valueOf(accountManager.getUserData(account, "encrypted_password"));

            // Boolean.valueOf treats a missing or non-"true" value as not yet encrypted.
            if (!passwordWasEncrypted) {
                String unencryptedPassword = accountManager.getPassword(account);

                // Only a non-empty password is encrypted and saved back.
                if (!TextUtils.isEmpty(unencryptedPassword)) {
                    accountManager.setPassword(account, EmailServiceUtils.encryptPassword(context, unencryptedPassword));
                }
                // Regardless whether the password exist in android account manager,
                // set the "encrypted_password" user data flag true to indicate the password is encrypted.
                accountManager.setUserData(account, "encrypted_password", Boolean.toString(true));
            }
        }
    }

    /**
     * Get the IMAP and POP3 account ids
     *
     * @return List of the id for the IMAP and POP3 accounts
     */
    protected List<Long> getImapAndPop3AccountIds() {
        // Get all the accounts from the accounts provider that belong to the unified account
        List<Long> accountIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // Narrows to unified-type rows here, then drops every id whose per-account type is
            // neither IMAP nor POP3.
            cursor = getApplicationContext().getContentResolver().query(AccountsContract.CONTENT_URI, AccountsContract.PROJECTION, "type=?", new String[]{"com.garrobex.email.unified"}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    accountIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
        } catch (Exception e) {
            PimLog.error(LogTags.TAG, "%s - failed to read accounts: %s", PimLog.currentMethodName(), e);
            return accountIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Loop through all the accounts to find out which one is IMAP or POP3 account type
        Iterator<Long> accountsIterator = accountIds.iterator();
        while (accountsIterator.hasNext()) {
            Long accountId = accountsIterator.next();
            String accountType = AccountUtilities.getAccountSubType(getApplicationContext(), accountId);
            if (!"com.garrobex.email.imap".equals(accountType) &&
                    !"com.garrobex.email.pop3".equals(accountType)) {
                // Removal goes through the iterator so the list can shrink during the loop; a null
                // account type is removed too.
                accountsIterator.remove();
            }
        }

        return accountIds;
    }
}
