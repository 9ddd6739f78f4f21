/*
 * Serves the EWS email service interface that SyncAdapterService returns from onBind for the EWS
 * intent action. Settings and server checks go to EwsAccountValidator, and attachment loading and
 * message search go to their helpers. A folder refresh becomes an expedited sync request on the
 * unified email account. renameMailbox stops push and wipes the account's contacts, calendar,
 * tasks and notes. Many other calls do nothing or return fixed values. Methods that use the
 * context rely on attachContext having run first.
 */
package com.garrobex.ews.service.syncadapter;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import common.AppLogger;
import app.ews.AttachmentLoader;
import app.ews.EwsAccountValidator;
import app.ews.MessageSearch;
import app.torrarel.CalendarUtilities;
import app.torrarel.ContactsSync;
import app.torrarel.NoteUtils;
import app.torrarel.TaskHelper;
import app.oauth.OAuthHelperCache;
import account.reconcile.AccountReconciler;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailService;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.email.service.SearchParams;
import com.garrobex.email.utils.Utility;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

public class EwsServiceBinder extends EmailService.EmailServiceStub {

    /**
     * Null until attachContext runs during a bind in SyncAdapterService.
     */
    private Context context;

    private static final String[] emailAddressColumns = new String[] {"emailAddress"};

    /**
     * Reads the emailAddress column of the account row whose _id matches. Callers must handle a
     * null result, which is logged here as an error.
     */
    private String getEmailAddress(long accountId) {
        final String addr = Utility.getFirstRowString(context, Account.CONTENT_URI, emailAddressColumns, "_id =?",
                new String[] { Long.toString(accountId) }, null, 0);
        if (addr == null) {
            AppLogger.error("EWS", "Could not find email address for account:%d", accountId);
        }

        return addr;
    }

    @Override
    @Deprecated
    public int getApiVersion() {
        return 3;
    }

    @Override
    public Bundle validateSettings(HostAuth auth, final Account securityInfo) {
        return EwsAccountValidator.validateAccount(context.getApplicationContext(), auth, securityInfo);
    }

    @Override
    public int createAccount(final Account account) {
        try {
            // The Long is narrowed with intValue, so any bits above the lowest 32 are dropped. A
            // null value or any other exception is logged, and the method returns 0.
            Long capabilities = account.getCapabilities(context);
            AppLogger.info("EWS", "Account:%d capabilities:%d", account.id, capabilities);
            return capabilities.intValue();
        }
        catch (Throwable tr) {
            AppLogger.errorWithThrowable("EWS", tr, "Error getting account capabilities");
            return 0;
        }
    }

    @Override
    public Bundle getAccountSettings( String userName, String passWord) {
        // The credentials are ignored; the bundle always carries an autodiscover error code of -1.
        final Bundle bundle = new Bundle(1);
        bundle.putInt("autodiscover_error_code", -1);
        return bundle;
    }

    @Override
    public Bundle checkSettings(HostAuth auth) {
        return EwsAccountValidator.validateServer(context.getApplicationContext(), auth);
    }

    @Override
    public String getAccountHash(String realName) {
        AppLogger.info("EWS", "EWS oauthDiscover not implemented");
        return null;
    }

    /**
     * Requests an expedited folder list sync for an account.
     *
     * @param accountId The ID of the account to sync.
     */
    @Override
    public void refreshFolders(long accountId) {
        try {
            AppLogger.info("EWS", "Update folder list for account:%d", accountId);

            final String emailAddress = getEmailAddress(accountId);
            // With no address found, no sync is requested, and the only trace is the error logged
            // by getEmailAddress.
            if (emailAddress != null) {
                final Bundle b = new Bundle(1);
                b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // The sync targets an Android account made from the address and the unified email
                // type, on the folder authority, with the sync component taken from MessageStore
                // for that authority.
                final android.accounts.Account androidAccount = new android.accounts.Account(emailAddress,
                        "com.garrobex.email.unified");
                final String authority = FolderContract.AUTHORITY;
                DozeAccountSyncHelper.requestSync(androidAccount, authority,
                        b, MessageStore.getSyncComponentName(authority), context);
            }
        }
        catch (Throwable tr) {
            AppLogger.errorWithThrowable("EWS", tr, "Error updating folder list for account:%d", accountId);
        }
    }

    @Override
    public void setMailboxType(long accountId, int mailboxType) {
    }

    @Override
    public void setLogging(int flags) {
    }

    @Override
    @Deprecated
    public void updateFlags(long cpMessageId, boolean flagRead, int flagFavorite) {
    }

    @Override
    public void renameMailbox(long accountId, String oldName, boolean isDomainChange) {
        try {
            AppLogger.info("EWS", "Delete all data for account:%d", accountId);
            // Push is stopped before the reconcile and the wipes. Push, contacts and calendar are
            // keyed by oldName, while tasks and notes are wiped by account id.
            SyncAdapterService.getStatusRegistry().stopPush(accountId, oldName);

            AccountReconciler.reconcileAccounts(context);
            // With a null oldName, only stopping push, the reconcile and the OAuth clear run. An
            // exception at any step skips the remaining steps and is only logged.
            if (oldName != null) {
                ContactsSync.wipeContacts(context, oldName, "com.garrobex.ews");
                CalendarUtilities.wipeAccount(context, oldName);
                TaskHelper.wipeTaskContents(context, accountId);
                NoteUtils.wipeNoteContents(context, accountId);
            }

            // Runs even when oldName is null.
            OAuthHelperCache.clearAzureEwsInstance(context, oldName);
        }
        catch (Throwable tr) {
            AppLogger.errorWithThrowable("EWS", tr, "Error deleting data for account:%d", accountId);
        }
    }

    @Override
    @Deprecated
    public void deleteMessage(long messageId) {
        // Nothing to do here.
    }

    @Override
    @Deprecated
    public void fetchMailbox(long accountId) {
        // Nothing to do here.
    }

    @Override
    @Deprecated
    public void syncMailbox(long folderId) {
        // Nothing to do here
    }

    @Override
    public void emptyTrash(long accountId) {
        // Nothing to do here.
    }

    @Override
    public void moveMessage(long messageId, long newMailboxId) {
    }

    @Override
    @Deprecated
    public boolean hasMailbox(long accountId, String folderName) {
        return false;
    }

    @Override
    public void registerCallback(EmailServiceCallback attCallback, long attachmentId, boolean background, int flag) {
        // The arguments are reordered: the flag is passed before the background boolean.
        AttachmentLoader.loadAttachment(context, attCallback, attachmentId, flag, background);
    }

    @Override
    public int searchMessages(long taskId, SearchParams params, long destFolderId) {
        MessageSearch.searchMessages(context, taskId, params, destFolderId);
        // Returns 0 whatever the search produces.
        return 0;
    }

    @Override
    public void deleteAccount(String accountId) {
    }

    @Override
    @Deprecated
    public boolean checkRecipient(long accountId, String email, String name) {
        return false;
    }

    @Override
    @Deprecated
    public boolean hasPendingSync(long accountId, String folderName) {
        return false;
    }

    /**
     * Called on every EWS bind before the binder is returned; EmailContent is initialized with the
     * same context.
     */
    void attachContext(Context context) {
        this.context = context;
        EmailContent.initialize(context);
    }
}
