/*
 * Android service that hosts the EAS sync adapter and also exposes an EmailService binder for
 * account setup and management. onBind returns that binder for the EXCHANGE_INTENT action and the
 * lazily built sync adapter's binder for any other action. onStartCommand checks runtime
 * permissions and stops the service when they are missing. When they are granted, it starts a
 * foreground notification and launches the user sync threads on a background task, which stops the
 * service if no user is active. The binder methods cover autodiscovery, credential validation,
 * folder refresh, search, attachment download and wiping account data, and all of them share one
 * static UserSyncManager.
 */
package com.garrobex.eas.service.syncadapter;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import app.sync4.EmailSyncAdapter;
import app.eas.command.AttachmentDownloader;
import app.common.Logger2;
import app.common.NotificationHelper;
import common.PendingIntentFlags;
import app.torrarel.CalendarUtilities;
import app.torrarel.ContactsSync;
import app.torrarel.NoteUtils;
import torrarel.StringIds;
import app.torrarel.TaskHelper;
import app.oauth.OAuthHelper;
import app.oauth.OAuthHelperCache;
import app.galsarel.provider.FolderContract;
import app.account.setup.AccountHelper;
import app.account.setup.MessageStore;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.eas.service.UserSyncManager;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.email.service.EmailService;
import com.garrobex.email.service.SearchParams;
import com.garrobex.email.utils.Utility;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.pimbase.service.SyncAdapterServiceBase;

import eas.EasUtils;
import eas.command2.AutoDiscoverTask;
import eas.command2.ValidateCredentialsCommand;

import sync.result.SyncResult2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

@SuppressLint("Registered")
public class EmailSyncAdapterService extends SyncAdapterServiceBase {

    /**
     * Static reference to the most recently constructed instance, set in the constructor, so
     * getContext returns null until the service has been constructed at least once.
     */
    private static Context context;
    /**
     * Single-column projection used by lookupEmailAddress, which reads the value from column 0.
     */
    private static final String[] emailAddressProjection = new String[] {"emailAddress" };
    private final static Object syncAdapterLock = new Object();
    /**
     * Shared across instances; onDestroy resets it to null so that the next getSyncAdapter builds
     * a fresh adapter around the new service instance.
     */
    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final UserSyncManager syncManager = new UserSyncManager();
    /**
     * Set in onCreate; until then getFooter returns an empty string.
     */
    private static String footer = null;

    public EmailSyncAdapterService() {
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static String getFooter() {
        return footer == null ? "" : footer;
    }

    public static UserSyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        // The lock keeps two threads from each building an adapter; the adapter keeps a reference
        // to whichever instance created it.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new EmailSyncAdapter(this);
            }
        }
        return syncAdapter;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        syncManager.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only this exact action gets the EmailService binder; any other action, or a null action,
        // gets the sync adapter binder.
        if ("com.garrobex.email.EXCHANGE_INTENT".equals(intent.getAction())) {
            return binder;
        }
        else {
            return getSyncAdapter().getSyncAdapterBinder();
        }
    }

    @Override
    public void onCreate() {
        Logger2.debug("EAS", "%s::onCreate()", getClass().getName());
        super.onCreate();
        NotificationHelper.startForegroundNotification(this);
        EmailContent.init(this);

        String easSettingsFooter = this.getString(StringIds.easSettingsFooter);
        // Two CRLF pairs separate the settings footer from the text it is appended to.
        EmailSyncAdapterService.footer = "\r\n\r\n" + easSettingsFooter; //$NON-NLS-1$
    }

    @Override
    public void onDestroy() {
        Logger2.debug("EAS", "%s::onDestroy()", getClass().getName()); //$NON-NLS-1$
        super.onDestroy();
        // Every user sync is stopped before the adapter reference is dropped.
        syncManager.stopAllUserSyncs();
        syncAdapter = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug("EAS", "%s::onStartCommand(), intent:%s", getClass().getName(), intent != null ? intent.toString() : ""); //$NON-NLS-1$


        // A null intent is replaced by an explicit intent for this service. Either way the action
        // is overwritten with EAS_START, which also changes the intent object that was passed in.
        Intent startServiceIntent = (intent != null) ? intent : new Intent(this, EmailSyncAdapterService.this.getClass());
        startServiceIntent.setAction("com.garrobex.email.EAS_START");
        // The resulting PendingIntent is handed, together with the intent, to the permission
        // check, and getAllGranted on its result decides which branch runs.
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, startServiceIntent, PendingIntentFlags.compat(0));
        if (ConciergeManager.getInstance().checkPermissionsWithIntent(this, resumePendingIntent, startServiceIntent).getAllGranted()) {

            NotificationHelper.startForegroundNotification(this);

            //  start the sync threads in the background
            new StartupSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Logger2.warn("EAS", "Missing runtime permissions, stopping service");
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId);
        }

        // The restart mode is whatever the base class returns.
        return super.onStartCommand(intent, flags, startId);
    }

    private final EmailService.EmailServiceStub binder = new EmailService.EmailServiceStub() {

        // Runs autodiscovery synchronously on the calling binder thread. On success the bundle
        // holds a HostAuth for the discovered server, with port 443, protocol eas, flags 5 and the
        // address as login, plus error code -1. On failure it holds only an error code mapped from
        // the status, with 0 for any status not listed. Exceptions are logged and rethrown.
        @Override
        public Bundle getAccountSettings(String address, String password) {

            try {
                Logger2.info("EAS", "AutoDiscover User:%s", Logger2.redact("EAS", address)); //$NON-NLS-1$

                AutoDiscoverTask autoDiscover = new AutoDiscoverTask(EmailSyncAdapterService.this.getBaseContext(), address, password);
                // autoDiscover writes its outcome into this result, and the failure branch reads
                // statusCode from it.
                SyncResult2 syncResult = new SyncResult2(7);
                String pendingAddress = autoDiscover.autoDiscover(syncResult);
                Bundle payload = new Bundle();

                if (pendingAddress != null) {
                    Logger2.info("EAS", "AutoDiscover returned server:%s", pendingAddress); //$NON-NLS-1$
                    HostAuth hostAuth = new HostAuth();
                    hostAuth.address = pendingAddress;
                    hostAuth.login = address;
                    hostAuth.setPassword(password);
                    hostAuth.port = 443;
                    hostAuth.protocol = "eas";
                    hostAuth.flags = 5;

                    payload.putParcelable("autodiscover_host_auth", hostAuth); //$NON-NLS-1$
                    payload.putInt("autodiscover_error_code", -1); //$NON-NLS-1$

                } else {

                    int errCode = 0;
                    int statusCode = syncResult.statusCode;
                    if (statusCode == SyncResult2.CODE_AUTHENTICATION_ERROR) {
                        errCode = 11;
                    } else if (statusCode == SyncResult2.CODE_UNAUTHORIZED) {
                        errCode = 5;
                    } else if (statusCode == SyncResult2.CODE_FORBIDDEN) {
                        errCode = 14;
                    } else if (statusCode == SyncResult2.CODE_CLIENT_CERT_REQUIRED) {
                        errCode = 16;
                    }
                    payload.putInt("autodiscover_error_code", errCode); //$NON-NLS-1$
                }
                return payload;

            } catch (Exception ex) {
                Logger2.logException("EAS", ex, "AutoDiscover Exception"); //$NON-NLS-1$
                throw ex;
            }
        }

        @Override
        @Deprecated
        public int getApiVersion() {
            return 3;
        }

        // Parses the account's protocol version, keeping 2.5 when the value is null or not a
        // number, and returns 1066081 for 12 or above and 1065985 below that. For example, "14.1"
        // and "12.0" both give 1066081, while "abc" gives 1065985.
        @Override
        public int createAccount(final Account account) {
            double protocolVersion = 2.5d;
            try {
                String accountProtocolVersion = account.protocolVersion;
                if (accountProtocolVersion != null) {
                    protocolVersion = Double.parseDouble(accountProtocolVersion);
                }
            } catch (NumberFormatException ignore) { }

            switch (protocolVersion >= 12d ? 12 : 2) {
                case 2:
                    return 1065985;
                default:
                    return 1066081;
            }
        }

        @Override
        public void deleteAccount(final String easServerAddress) {
        }

        @Override
        public void setLogging(int flags) {
            EasUtils.setLogFlags(flags);
        }

        // Wipes contacts, calendar, tasks and notes only when newName is non-null, using newName
        // as the account name for contacts and calendar and mailboxId for tasks and notes.
        @Override
        public void renameMailbox(long mailboxId, final String newName, boolean deleteAccountData) {
            Logger2.info("EAS", "Delete account data for account:%d", mailboxId); //$NON-NLS-1$
            final Context context = EmailSyncAdapterService.this.getBaseContext();

            if (newName != null) {
                ContactsSync.wipeContacts(context, newName, "com.garrobex.eas");
                CalendarUtilities.wipeAccount(context, newName);
                TaskHelper.wipeTaskContents(context, mailboxId);
                NoteUtils.wipeNoteContents(context, mailboxId);
            }

            // Folder rows for the account are deleted only when deleteAccountData is false.
            if (!deleteAccountData) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(FolderContract.FolderColumns.folderNotifyUri, "account_id=?", new String[] {String.valueOf(mailboxId)}); //$NON-NLS-1$
            }

            //   Reset the sync key on the account
            ContentValues values = new ContentValues(1);
            // This reset of the account row runs whichever branches above were taken.
            values.put("syncKey", "0");
            Uri idUri = ContentUris.withAppendedId(Account.accountUri, mailboxId);
            context.getContentResolver().update(idUri, values, null, null);

            // Clears the cached OAuth instance and stops this user's sync, then shuts the service
            // down if that left no active users.
            OAuthHelperCache.clearAzureInstance(context, newName);
            syncManager.stopUserSync(newName);
            if (!syncManager.hasActiveUsers()) {
                Logger2.info("EAS", "There are no active accounts; stopping service."); //$NON-NLS-1$
                EmailSyncAdapterService.this.stopSelf();
            }
        }

        @Override
        @Deprecated
        public void deleteMessage(long messageId) {
        }

        @Override
        public void setMailboxType(long mailboxId, int mailboxType) {
        }

        @Override
        @Deprecated
        public void fetchMailbox(long mailboxId) {
        }

        @Override
        @Deprecated
        public boolean checkRecipient(long accountId, String protocol, String recipient) {
            return false;
        }

        @Override
        public Bundle validateSettings(HostAuth hostAuth, Account account) {
            return null;
        }

        @Override
        public void refreshFolders(long accountId) {
            // Requests an expedited sync of the folder authority for the account's email address
            // under the unified account type, through the doze-aware helper; when no address is
            // found, only the error from the lookup is logged.
            Logger2.info("EAS", "Update folder list for account:%d", accountId); //$NON-NLS-1$
            String accountName = lookupEmailAddress(accountId);
            if (accountName != null) {
                Bundle payload = new Bundle(1);
                payload.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                final android.accounts.Account syncAccount =
                    new android.accounts.Account(accountName, "com.garrobex.email.unified");
                final String authority = FolderContract.authority;
                DozeAccountSyncHelper.requestSync(syncAccount,
                    authority, payload,
                    MessageStore.getSyncComponentName(authority),
                    EmailSyncAdapterService.this.getApplicationContext());
            }
        }

        @Override
        public int searchMessages(long accountId, SearchParams searchParams, long destinationMailboxId) {

            // Starts or queues a search sync, with the search parameters and destination mailbox
            // id packed into one bundle; the method returns 0 whether or not the account exists.
            Logger2.info("EAS", "Search messages for account:%d", accountId); //$NON-NLS-1$
            Context context = EmailSyncAdapterService.this.getBaseContext();
            Account account = Account.restoreAccount(context, accountId);
            if (account != null) {
                android.accounts.Account syncAccount =
                    new android.accounts.Account(account.getEmailAddress(), "com.garrobex.email.unified");
                Bundle bundle = SearchParams.toBundle(searchParams, destinationMailboxId);
                syncManager.startOrQueueSync(context, syncAccount, bundle, null);
            } else {
                Logger2.error("EAS", "Unable to search messages, account is null for id:%d", accountId); //$NON-NLS-1$
            }

            return 0;

        }

        @Override
        public void moveMessage(long messageId, long destinationFolderId) {
            Logger2.info("EAS", "End search messages for account:%d", messageId); //$NON-NLS-1$
        }

        @Override
        @Deprecated
        public boolean hasMailbox(long accountId, String folderName) {

            return false;
        }

        @Override
        @Deprecated
        public void syncMailbox(long mailboxId) {
        }

        @Override
        public void registerCallback(EmailServiceCallback callback, long accountId,

                                      boolean background, int preferAttachment) {
            // All arguments go unchanged to AttachmentDownloader.downloadAttachment, together with
            // the base context.
            Logger2.info("EAS", "Load attachment request for id:%d background:%b", accountId, background); //$NON-NLS-1$
            AttachmentDownloader.downloadAttachment(getBaseContext(), callback, accountId, background, preferAttachment);
        }

        @Override
        @Deprecated
        public boolean hasPendingSync(long mailboxId, String messageId) {
            return false;
        }

        @Override
        @Deprecated
        public void updateFlags(long messageId, boolean read, int deleted) {
        }

        @Override
        public Bundle checkSettings(HostAuth hostAuth) {

            // Validates the credentials against an existing account or a new one. A result code of
            // 7 also marks the login as needing a policy in the sync manager, and any exception
            // yields a bundle whose only entry is result code 0.
            try {
                Logger2.initialize(EmailSyncAdapterService.this.getBaseContext());
                Account account = getOrCreateAccount(EmailSyncAdapterService.this.getBaseContext(), hostAuth);
                Bundle payload = new ValidateCredentialsCommand(EmailSyncAdapterService.this.getBaseContext(), account, hostAuth).validate();
                int statusCode = payload.getInt("validate_result_code"); //$NON-NLS-1$
                if (statusCode == 7) {
                    Logger2.info("EAS", "Account requires an ActiveSync policy, address:%s, login:%s", hostAuth.address, Logger2.redact("EAS", hostAuth.login)); //$NON-NLS-1$
                    syncManager.markPolicyRequired(hostAuth.login);
                }
                return payload;

            } catch (Exception e) {

                Logger2.logException("EAS", e, "Validate encountered an error"); //$NON-NLS-1$
                Bundle bundle = new Bundle(1);
                bundle.putInt("validate_result_code", 0); //$NON-NLS-1$
                return bundle;
            }
        }

        @Override
        public void emptyTrash(long mailboxId) {
        }

        @Override
        public String getAccountHash(String address) {
            // Returns whatever OAuthHelper discovers as the EAS endpoint for the address.
            return OAuthHelper.discoverEasEndpoint(EmailSyncAdapterService.this, address);
        }

        // -----------------------------------
        // Private methods
        // -----------------------------------
        private String lookupEmailAddress(long accountId) {

            // Takes column 0 of the first account row whose _id matches; when no row matches, the
            // error is logged and null is returned.
            Context context = EmailSyncAdapterService.this.getBaseContext();
            String address = Utility.getFirstRowString(context, Account.accountUri,
                emailAddressProjection, "_id =?", //$NON-NLS-1$
                new String[]{Long.toString(accountId)}, null, 0);

            if (address == null) {
                Logger2.error("EAS", "Could not find email address for account:%d", accountId); //$NON-NLS-1$
            }
            return address;
        }

        private Account getOrCreateAccount(Context context, HostAuth auth) {
            // Looks the account up by host auth key only when the id is not -1. The finally block
            // guarantees a non-null result. If the id is -1, nothing is found, or the lookup
            // throws any Throwable (which is caught and logged), a new Account is built and its
            // managed flag is updated from the context. A found account is returned from inside
            // the try, and the finally leaves it alone because it is non-null.
            Account account = null;
            try {
                long id = auth.id;
                if (id != -1L) {
                    account = AccountHelper.getAccountByHostAuthKey(context, id);
                    if (account != null) {
                        Logger2.info("EAS", "Validating existing account:%d", account.id); //$NON-NLS-1$
                    } else {
                        Logger2.warn("EAS", "Validating existing account but unable to load the account"); //$NON-NLS-1$
                    }
                }
                if (account != null) {
                    return account;
                }

            } catch (Throwable e) {
                Logger2.warn("EAS", "Unable to get account for the specified hostAuth"); //$NON-NLS-1$
            } finally {
                if (account == null) {
                    account = new Account();
                    account.updateManagedFlag(context);
                }
            }
            return account;
        }
    };

    /**
     * Starts the user threads off the main thread; onPostExecute then runs on the main thread and
     * stops the service if no user became active.
     */
    private class StartupSyncTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {

            syncManager.startUserThreads(EmailSyncAdapterService.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!syncManager.hasActiveUsers()) {
                Logger2.info("EAS", "There are no active accounts; stopping service."); //$NON-NLS-1$
                EmailSyncAdapterService.this.stopSelf();
            }
        }


    }

}
