/*
 * Applies a bundle from another component to the social message store on a background thread. A
 * "notice" bundle becomes a message that is synced into its account's folder, and nested extras
 * can add a delete pass after it. A "remove" bundle marks every message of the package's account
 * read. The account is found by the provider category title, or the "sms" account is used when the
 * bundle's SMS flag is set.
 */
package app.account.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.common.Logger2;

import app.notification.NotificationCategory;
import app.notification2.NotificationMessageBuilder;

import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;

import social.FolderUtils;
import social.MessageSyncHelper;
import social.ProviderRegistry;
import social.SocialAccounts;
import social.SocialMessages;

public class BundleProcessingTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final Bundle bundle;

    public BundleProcessingTask(final Context context, final Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    /**
     * Builds a MessageValue from the bundle and does nothing if the result is null. Otherwise it
     * finds or creates the account's folder; doUpdate true syncs the message into that folder, and
     * false deletes stale messages against it.
     */
    private void storeMessage(final Context c, final NotificationCategory category, final Bundle b, final AccountValue account, boolean doUpdate) {
        final NotificationMessageBuilder builder = new NotificationMessageBuilder();

        final MessageValue message = builder.buildMessage(c, b, category);

        if (message != null) {
            // -1 means the account has no folder yet, so a new one is added and named after the
            // category title.
            long folderId = FolderUtils.findFolderId(c, account.id);
            if (folderId == -1) {
                Logger2.warn("BBSocial",
                        String.format("No message folder in account id %d, creating a new one.", account.id));
                folderId = FolderUtils.addFolder(c, category.title, account.type, account.id);
            }

            if (doUpdate) {
                MessageSyncHelper.syncMessage(category, account.id, folderId, c, message);
            } else {
                MessageSyncHelper.deleteStaleMessages(account.id, folderId, c, message);
            }
        }
    }

    /**
     * When ProviderRegistry returns null for the package, account stays null and nothing is stored
     * or logged.
     */
    private void processNotice(final Context c, final Bundle b, final String packageName, boolean doUpdate) {
        final NotificationCategory category = ProviderRegistry.getProviderByPackage(c, packageName);
        AccountValue account = null;

        if (category != null) {
            account = b.getBoolean("boolean_is_sms", false) ? SocialAccounts.findAccount(c, "sms") : SocialAccounts.findAccount(c, category.title);
        }

        if (account != null) {
            // Status 2 marks an active account
            if (account.status == 2) {
                storeMessage(c, category, b, account, doUpdate);
            } else {
                Logger2.info("BBSocial", "Account '%s' is not active", category.title);
            }
        }
    }

    private void markAllRead(final Context c, final Bundle b) {
        final long accountId = SocialAccounts.getAccountIdForPackage(c, b);

        if (accountId != -1) {
            Logger2.info("BBSocial", "Mark all messages for account %d read", accountId);
            SocialMessages.markAllRead(c, accountId);
        }
    }

    /**
     * Any exception is logged and swallowed, so a malformed bundle ends the task quietly. "notice"
     * is checked first, so a bundle that has both keys is handled only as a notice.
     */
    private void handleBundle(final Context c, final Bundle b) {
        Logger2.verbose("BBSocial", "Saving received bundle:%s", b.toString());
        try {
            final String packageName = b.getString("string_package_name");

            if (b.containsKey("notice")) {
                processNotice(c, b, packageName, true);
                if (b.containsKey("delete_on_notice")) {
                    // The nested extras are processed under the outer package name, and doUpdate
                    // false makes storeMessage delete stale messages instead of syncing.
                    processNotice(c, b.getBundle("bundle_delete_on_notice_extras"), packageName, false);
                }
            } else if (b.containsKey("remove")) {
                markAllRead(c, b);
            }
        } catch (final Exception e) {
            Logger2.logException("BBSocial", e, "Problem processing bundle.");
        }
    }

    @Override
    protected Void doInBackground(final Void... params) {
        handleBundle(context, bundle);
        return null;
    }
}
