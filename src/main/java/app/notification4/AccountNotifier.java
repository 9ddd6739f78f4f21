/*
 * Builds, posts and cancels email-account notifications for sync, folder, security, credential and
 * compose problems, and also offers static toast helpers. Most notify methods resolve their texts
 * into a NotificationDetails, set its channel target, derive an int id from a fixed offset plus
 * the account or message id, and pass everything to the NotificationHelper, often followed by an
 * alert banner through showAlert. Cancel methods recompute the same ids and hand them straight to
 * the NotificationManager, so a notification can only be removed if the offset used to cancel
 * matches the one used to post. One shared instance lives in sInstance, created lazily by
 * getInstance. The static toast methods need no instance and post their work to the main thread.
 */
package app.notification4;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.account.setup.TaskRunner;
import app.account.setup.UiUris;
import app.common.Logger2;
import app.common.PendingIntentFlags;
import app.common.UnifiedEmailConfig;
import app.resources2.NotificationIds;
import app.resources2.ResourceIds;

import com.garrobex.alert.AlertMessage;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import folder.util.FolderUtils;

import java.util.List;

import notifications.NotificationChannelUtils;
import notifications.PimNotifications;

/**
 * Posts and cancels email account notifications and alerts.
 */
public class AccountNotifier {

    protected static final String TAG = UnifiedEmailConfig.getAppName();

    /**
     * Passed to notifyWithText alongside oversized-message ids, and the only key getKeyedId
     * recognises.
     */
    private static final String MESSAGE_TOO_LARGE = "MESSAGE_TOO_LARGE";

    /**
     * Singleton instance of this class
     */
    private static AccountNotifier sInstance;

    protected final Context context;
    private final NotificationManager manager;
    /**
     * Every post and alert goes through this helper, while most cancellations by id bypass it and
     * call manager directly.
     */
    private final NotificationHelper notifier;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton holds no
     * reference to a shorter-lived component; the helper is given the manager fetched here.
     */
    protected AccountNotifier(Context context) {
        this.context = context.getApplicationContext();
        EmailContent.initialize(context);

        this.manager = (NotificationManager) this.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        this.notifier = new NotificationHelper(context, manager);

    }

    /**
     * Creation is guarded by the class lock so concurrent first calls build one instance. A null
     * context surfaces as a NullPointerException, which is logged; null is returned and a later
     * call will try to construct again.
     */
    public static AccountNotifier getInstance(Context context) {
        synchronized (AccountNotifier.class) {
            if (sInstance == null) {
                try {
                    sInstance = new AccountNotifier(context);
                } catch (NullPointerException e) {
                    Logger2.error(TAG, "null context, notification controller couldn't be initialized");
                }
            }
            return sInstance;
        }
    }

    /**
     * Maps a keyed notification id back to the message id it was posted for.
     */
    public static long getKeyedId(String key, int notificationId) {
        // Reverses the offset applied when posting oversized-message notifications:
        // notifyOversizedMessage with message id 100 posts id 100 - 1342177280 = -1342177180, and
        // getKeyedId(MESSAGE_TOO_LARGE, -1342177180) returns 100. Any other key yields -1.
        switch (key) {
            case MESSAGE_TOO_LARGE:
                return notificationId + 1342177280;
        }
        return -1;
    }

    /**
     * This and the three methods below differ only in the title resource; all go through
     * notifySyncError and therefore share one id per account, so a newer one of these errors takes
     * the slot of an older one.
     */
    public void notifyAccountAuthError(Account account) {
        notifySyncError(account, ResourceIds.authErrorTitle);
    }

    public void notifyAccountConfigError(Account account) {
        notifySyncError(account, ResourceIds.configErrorTitle);
    }

    public void notifyAccountServerError(Account account) {
        notifySyncError(account, ResourceIds.serverErrorTitle);
    }

    public void notifyAccountConnectionError(Account account) {
        notifySyncError(account, ResourceIds.connectionErrorTitle);
    }

    public void notifyOversizedMessage(String accountName, long accountId, long messageId) {
        NotificationDetails details = new NotificationDetails(
                context, ResourceIds.oversizedMessageTitle, new String[] {accountName},
                ResourceIds.oversizedMessageText, null);
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, accountId);
        // The message id is narrowed to int before the offset is subtracted, so the id wraps
        // within int range rather than failing for large values.
        notifier.notifyWithText((int) messageId - 1342177280, MESSAGE_TOO_LARGE,
                null, details);
    }

    /**
     * Cancels id account.id - 805306368, the same id sendAccountError posts under, along with any
     * account-error alert banner.
     */
    public void cancelAccountError(Account account) {
        notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
        manager.cancel((int) account.id - 805306368);
    }

    /**
     * Generate an email notification for a folder sync error
     *
     * @param account the account that encountered the error
     * @param errorType the type of the folder that failed
     * @param cancelErrorCondition true to cancel the notification instead of posting it
     */
    public void updateAccountError(Account account, int errorType, boolean cancelErrorCondition) {
        // The same errorType must be passed to cancel as was used to post, because the id is
        // derived from it.
        if (!cancelErrorCondition) {
            int errorTitleId = resolveTitleRes(errorType);
            // Error types that resolveTitleRes does not know map to -1, and nothing is posted for
            // them.
            if (errorTitleId == -1) {
                return;
            }

            NotificationDetails details = new NotificationDetails(context, ResourceIds.folderSyncErrorTitle,
                    new Object[] {FolderUtils.getFolderTypeName(errorType)}, ResourceIds.accountSummary,
                    new Object[] {account.getEmailAddress()}, errorTitleId,
                    new Object[] {account.getEmailAddress()});
            details.setAlertEnabled(false);
            details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);

            // Each folder type gets its own slot: errorType 42 on account 7 gives -268435456 + 42
            // + 7 = -268435407.
            int accountNotificationId = accountNotificationId(-268435456 + errorType, account);
            Intent intent = buildSettingsIntent(account);
            notifier.notifyForAccount(account, accountNotificationId, intent, details);
            // Only type 1, which resolveTitleRes maps to the inbox title, also raises a
            // high-priority alert; the cancel branch mirrors this by clearing the alert for that
            // type only.
            if (errorType == 1) {
                notifier.showAlert(details.getBigText(), true, intent,
                        AlertMessage.AlertMode.HIGH_PRIORITY,
                        AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
            }
        } else {
            manager.cancel(accountNotificationId(-268435456 + errorType, account));
            if (errorType == 1) {
                notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
            }
        }
    }

    /**
     * Cancels all notifications for the given account.
     *
     * @param accountId The accountId for which to cancel notifications
     */
    public void cancelAllForAccount(final long accountId) {
        // The cancellations run inside a Runnable handed to TaskRunner rather than directly in the
        // caller.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "Cancel all notifications for account:%d", accountId);
                // These ids match the slots the notify methods use: +805306368 for security
                // update, dialog and outgoing credentials, +1073741824 for security attention,
                // -1610612736 for credentials required, MIN_VALUE for errors by id, and
                // +1879048192 for syncing.
                manager.cancel((int) accountId + 805306368);
                manager.cancel((int) accountId + 1073741824);
                manager.cancel((int) accountId - 1610612736);
                // Integer.MIN_VALUE plus a positive id stays negative without overflow, e.g. id 5
                // gives -2147483643, the same value accountNotificationId(Integer.MIN_VALUE,
                // account) computes.
                manager.cancel((int) accountId + Integer.MIN_VALUE);
                manager.cancel((int) accountId + 1879048192);
                manager.cancel(getAccountNotificationId(accountId));
                notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_ALL);
            }
        });
    }

    /**
     * Maps a numeric status error to a message resource and posts it under the account's MIN_VALUE
     * slot with a high-priority alert.
     */
    public void notifyAccountErrorById(Account account, int errorId) {
        Object[] args = new Object[] {account.getDisplayName()};

        int subjectResource = resolveMessageRes(errorId);
        // Message 127 is formatted without the display-name argument; every other id gets it.
        Object[] subjectArgs = errorId == 127 ? null : args;
        // Only error 130 gets a tap action to the account settings; since resolveMessageRes has no
        // case for 130, it shows the generic status message.
        Intent intent = (errorId == 130) ?
                buildSettingsIntent(account) : null;

        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.accountStatusErrorTitle, null, subjectResource, subjectArgs);
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC,
                account.id);

        int accountNotificationId = accountNotificationId(Integer.MIN_VALUE, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent, AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
    }

    /**
     * Cancel the per-account notification.
     *
     * @param accountId The accountId for which to cancel notifications
     */
    public void cancelNotification(long accountId) {
        // Guards against a manager the system service lookup did not provide.
        if (manager != null) {
            manager.cancel(getAccountNotificationId(accountId));
        }
    }

    /**
     * Undoes notifyAccountSyncing: removes its +1879048192 slot and its alert, and resumes the
     * notifications that method suspended for this account.
     */
    public void cancelAccountSyncing(long accountId) {
        manager.cancel((int) accountId + 1879048192);
        notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_SYNCING);
        PimNotifications.resumeNotifications(context, accountId, true);
    }

    public void cancelSyncNotifications() {
        // Ids 4 and 5 are the fixed ids notifyPasswordExpiring and notifyPasswordExpired post
        // under, not derived from any account.
        manager.cancel(4);
        manager.cancel(5);
    }

    public void cancelSecurityNotification(final long accountId) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Removes the -1610612736 slot that notifyCredentialsRequired posts.
                manager.cancel((int) accountId - 1610612736);
                notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
            }
        });
    }

    /**
     * Cancel the security notifications of all accounts.
     */
    public void cancelAllAccountNotifications() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Reads every stored account id so the two security slots can be removed for each
                // one.
                Cursor c = context.getContentResolver().query(Account.accountUri,
                        EmailContent.ACCOUNT_ID_PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Column 0 is the id column of ACCOUNT_ID_PROJECTION.
                            long accountId = c.getLong(0);
                            manager.cancel((int) accountId + 805306368);
                            manager.cancel((int) accountId + 1073741824);
                            // The alert is cleared once per account row; with no rows it is never
                            // cleared.
                            notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
                        }
                    } finally {
                        // Closed in finally so an exception from cancel still releases the cursor.
                        c.close();
                    }
                } else {
                    Logger2.error(TAG, "%s - null database cursor", Logger2.getCallerName());
                }
            }
        });
    }

    /**
     * Cancel all security related notifications for the given account.
     */
    public void cancelAccountSecurityNotifications(final long accountId) {
        // Same security slots as cancelAllForAccount, but it leaves the error, syncing and
        // per-account slots in place.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                manager.cancel((int) accountId + 805306368);
                manager.cancel((int) accountId + 1073741824);
                manager.cancel((int) accountId - 1610612736);
                notifier.cancelAlert(AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
            }
        });
    }

    private static int getAccountNotificationId(long accountId) {
        // Per-account slot cancelled by cancelNotification and cancelAllForAccount; with id 7 it
        // is 536870919.
        return (int) accountId + 536870912;
    }

    /**
     * Notify to user an error in the given folder.
     */
    public void notifyFolderError(FolderValue folder) {
        Account account = Account.restoreAccount(context, folder.accountId);
        // The folder only carries an account id; if no account can be restored for it, nothing is
        // posted.
        if (account != null) {
            NotificationDetails details = new NotificationDetails(
                    context, ResourceIds.folderErrorTitle, null, ResourceIds.folderErrorText,
                    new Object[] {folder.name, account.getDisplayName()});
            details.setAlertEnabled(false);
            details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC,
                    folder.accountId);
            // Offset 1610612736 is also used by notifyAccountSyncWarning, so both compute the same
            // id for an account.
            int accountNotificationId = accountNotificationId(1610612736, account);
            Intent intent = buildSettingsIntent(account);
            notifier.notifyForAccount(account, accountNotificationId, intent, details);
            notifier.showAlert(details.getBigText(), true, intent,
                    AlertMessage.AlertMode.HIGH_PRIORITY,
                    AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
        }
    }

    public void notifyPolicyViolation(Account account) {
        NotificationDetails details = new NotificationDetails(context, ResourceIds.policyViolationTitle, null,
                ResourceIds.policyViolationText, new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        int accountNotificationId = accountNotificationId(-1073741824, account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    public void notifyMessageTooLarge(MessageValue message) {
        // The subject fills the title and the body text takes no arguments; posting goes through
        // sendComposeError.
        sendComposeError(message, new NotificationDetails(context, ResourceIds.messageTooLargeTitle, new Object[]
                {message.subject},ResourceIds.messageTooLargeText, null));
    }

    public void notifyAccountSyncFailure(Account account) {
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.syncFailureTitle, null, ResourceIds.syncFailureText,
                new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        int accountNotificationId = accountNotificationId(-1879048192, account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    /**
     * Notify to user account syncing.
     */
    public void notifyAccountSyncing(Account account) {
        // Unlike most notify methods, alerting is not switched off here, so the default true stays
        // in NotificationDetails.
        Intent intent = buildSettingsIntent(account);
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.syncingTitle, null, ResourceIds.accountSummary, new Object[] {account.getDisplayName()},
                ResourceIds.syncingText, new Object[] {account.getDisplayName()});
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC,
                account.id);
        int accountNotificationId = accountNotificationId(1879048192, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.ATTENTION,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SYNCING);
        // Suspends other notifications for this account until cancelAccountSyncing resumes them.
        PimNotifications.suspendNotifications(context, account.id, true);
    }

    public void notifyAccountSyncRetry(Account account) {
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.syncRetryTitle, null, ResourceIds.syncRetryText,
                new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        int accountNotificationId = accountNotificationId(1342177280, account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    public void notifyAccountSyncDelay(Account account) {
        notifySyncError(account, ResourceIds.syncDelayTitle);
    }

    /**
     * Tells the user that sync of one folder type of the account was turned on or off.
     */
    public void notifySyncEnabledChanged(Account account, int folderType, boolean enabled) {
        NotificationDetails details = new NotificationDetails(context,
                enabled ? ResourceIds.enableSync : ResourceIds.disableSync, null,
                ResourceIds.accountSummary, new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        // The folder type is shifted into the upper bits so types get distinct ids: folder type 3
        // on account 7 gives 536870912 + 196608 + 7 = 537067527.
        int accountNotificationId = accountNotificationId(536870912 + (folderType << 16), account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    public void notifyAccountSyncWarning(Account account) {
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.syncWarningTitle, null, ResourceIds.syncWarningText,
                new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        int accountNotificationId = accountNotificationId(1610612736, account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    public void notifyAccountCredentialsError(Account account) {
        // The alert banner text is resolved separately from the notification body and passed to
        // sendAccountError.
        sendAccountError(account, new NotificationDetails(context,
                ResourceIds.accountErrorTitle, null, ResourceIds.credentialsErrorText, null),
                context.getString(ResourceIds.credentialsErrorAlert));
    }

    public void notifyAccountNameError(Account account) {
        sendAccountError(account, new NotificationDetails(context,
                ResourceIds.accountErrorTitle, null, ResourceIds.accountNameErrorText,
                new String[] {account.emailAddress}),
                context.getString(ResourceIds.accountNameErrorText, account.emailAddress));
    }

    /**
     * Notify to user password expring.
     */
    public void notifyPasswordExpiring(long accountId) {
        Account account = Account.restoreAccount(context, accountId);
        // Without a restorable account nothing is posted.
        if (account == null) {
            return;
        }

        // The extras tell the receiving screen which account and that the password is about to
        // expire rather than already expired.
        Intent intent = new Intent("com.garrobex.emailservices.account.security.PASSWORD");
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("EXPIRING", true);

        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.passwordExpiringTitle, null, ResourceIds.passwordExpiringText,
                new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        // Uses fixed id 4 instead of an account-derived one.
        notifier.notifyForAccount(account, 4, intent, details);
    }

    /**
     * Notify to user password expired.
     */
    public void notifyPasswordExpired(long accountId) {
        Account account = Account.restoreAccount(context, accountId);

        if (account == null) {
            return;
        }

        // Removes the expiring notice, id 4, before the expired notice goes up under id 5.
        manager.cancel(4);

        Intent intent = new Intent("com.garrobex.emailservices.account.security.PASSWORD");
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("EXPIRED", true);

        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.passwordExpiredTitle, ResourceIds.passwordExpiredText);
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        notifier.notifyForAccount(account, 5, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * Posts a general-channel promotion with a learn-more action and, when the app's launch intent
     * resolves, a second action that opens it.
     */
    public void notifyPasswordKeeperPromo(Context context) {
        NotificationDetails details = new NotificationDetails(this.context, ResourceIds.passwordKeeperPromoTitle,
                null, ResourceIds.passwordKeeperPromoText, null);
        details.setAlertEnabled(false);
        Intent learnMoreIntent = new Intent(Intent.ACTION_VIEW);
        learnMoreIntent.setData(Uri.parse("https://support.example/pkb/s/article/140229"));
        // Both pending intents use the same request code as the notification id, with
        // FLAG_UPDATE_CURRENT passed through the immutable-flag helper.
        PendingIntent learnMoreAction = PendingIntent.getActivity(
                context, -559038737, learnMoreIntent,
                PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Action learnMore = new NotificationCompat.Action.Builder(0,
                this.context.getString(ResourceIds.learnMoreAction), learnMoreAction)
                .build();
        Intent passwordKeeperLaunchIntent = context.getPackageManager()
                .getLaunchIntentForPackage("com.garrobex.passwordkeeper");
        NotificationCompat.Action getApp = null;
        // getLaunchIntentForPackage returns null when the package has no launchable activity, and
        // then only the learn-more action is offered.
        if (passwordKeeperLaunchIntent != null) {
            PendingIntent getAppAction = PendingIntent.getActivity(
                    context, -559038737, passwordKeeperLaunchIntent,
                    PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            getApp = new NotificationCompat.Action.Builder(0,
                    this.context.getString(ResourceIds.passwordKeeperAction), getAppAction)
                    .build();
        }
        NotificationCompat.Action[] actionList = (getApp != null)
                ? new NotificationCompat.Action[]{learnMore, getApp}
                : new NotificationCompat.Action[]{learnMore};

        // The general channel is created before posting so the notification has a channel to land
        // on.
        NotificationChannelUtils.createGeneralChannel(context);
        notifier.postNotification(-559038737, null,
                null, details, actionList, NotificationIds.passwordKeeperPromo);
    }

    /**
     * Notify to user that the account needs security attention.
     */
    public void notifySecurityAttention(Account account) {
        Intent intent = buildSettingsIntent(account);
        // The extra key is spelled as the receiver reads it and must not be corrected alone.
        intent.putExtra("FROM_NOTFICATION", account.id);
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.securityAttentionTitle, null, ResourceIds.securityAttentionText,
                new Object[] {account.getDisplayName()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        int accountNotificationId = accountNotificationId(1073741824, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.ATTENTION,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * Notify to user credentials required.
     */
    public void notifyCredentialsRequired(Account account) {
        Intent intent = new Intent("com.garrobex.emailservices.account.security.UPDATE_SECURITY");
        intent.putExtra("ACCOUNT_ID", account.id);
        intent.putExtra("SHOW_DIALOG", true);
        intent.putExtra("CREDENTIALS", true);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK discards the
        // task's existing activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.credentialsRequiredTitle, null, ResourceIds.credentialsRequiredText,
                new Object[] {account.getDisplayName()});
        // Only vibration is turned off; alerting keeps its default true.
        details.setVibrateEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        int accountNotificationId = accountNotificationId(-1610612736, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * Notify to user that a security update is needed.
     */
    public void notifySecurityUpdateNeeded(Account account) {
        Intent intent = buildSettingsIntent(account);
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.securityUpdateNeededTitle, null, ResourceIds.securityUpdateNeededText,
                new Object[] {account.getDisplayName()});
        // Neither alert nor vibration is turned off here.
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        int accountNotificationId = accountNotificationId(805306368, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * The cancelDialog flag is only used to decide whether to open the security screen
     * immediately.
     */
    public void notifySecurityDialog(Account account, boolean cancelDialog) {
        Logger2.info(TAG, "Show security needed notification account=%d dialog=%b",
                account.id, cancelDialog);

        Intent intent = new Intent("com.garrobex.emailservices.account.security.UPDATE_SECURITY");
        intent.putExtra("ACCOUNT_ID", account.id);
        intent.putExtra("SHOW_DIALOG", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.securityNeededTitle, null, ResourceIds.securityNeededText,
                new Object[] {account.getDisplayName()});
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        // Offset 805306368 is shared with notifySecurityUpdateNeeded, notifySecurityUpdate and
        // notifyOutgoingCredentials, so these compute the same id for an account.
        int accountNotificationId = accountNotificationId(805306368, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);

        // When requested, the security screen is started directly if a process with the given name
        // is running, in addition to the notification.
        if (cancelDialog) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
                for (int p = 0; p < processList.size(); p++) {
                    if (processList.get(p).processName
                            .equals("com.garrobex.infrastructure:com.garrobex.unifiedsync.process")) {
                        Logger2.info(TAG, "Start activity '%s'", "com.garrobex.emailservices.account.security.UPDATE_SECURITY");
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Notify to user to update the account security, with an optional error message.
     */
    public void notifySecurityUpdate(Account account, String errorMessage) {
        Intent intent = new Intent("com.garrobex.emailservices.account.security.UPDATE_SECURITY");
        intent.putExtra("ACCOUNT_ID", account.id);
        intent.putExtra("SHOW_DIALOG", true);
        intent.putExtra("CREDENTIALS", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String emailAddress = account.getDisplayName();

        int summaryId;
        Object[] summaryArgs;
        // With no error text the summary is the plain credentials message with one argument;
        // otherwise a second format argument carries the error.
        if (errorMessage == null || errorMessage.isEmpty()) {
            summaryId = ResourceIds.credentialsRequiredText;
            summaryArgs = new Object[] {emailAddress};
        } else {
            summaryId = ResourceIds.securityUpdateErrorText;
            summaryArgs = new Object[] {emailAddress, errorMessage};
        }

        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.securityUpdateTitle, new Object[] {emailAddress} ,
                summaryId, summaryArgs);
        details.setAlertEnabled(false);
        details.setVibrateEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY,
                account.id);
        int accountNotificationId = accountNotificationId(805306368, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * Notify to user to update the outgoing server credentials.
     */
    public void notifyOutgoingCredentials(Account account, String outgoingProtocol) {
        Intent intent = new Intent("com.garrobex.emailservices.account.security.UPDATE_SECURITY");
        intent.putExtra("ACCOUNT_ID", account.id);
        intent.putExtra("OUTGOING_CREDENTIALS", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A null protocol becomes empty so the formatted text does not contain the word null.
        outgoingProtocol = outgoingProtocol == null ? "" : outgoingProtocol;
        NotificationDetails details = new NotificationDetails(context,
                ResourceIds.outgoingCredentialsTitle, null, ResourceIds.outgoingCredentialsText,
                new Object[] {account.getDisplayName(), outgoingProtocol});
        details.setVibrateEnabled(false);
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY, account.id);
        int accountNotificationId = accountNotificationId(805306368, account);
        notifier.notifyForAccount(account, accountNotificationId, intent, details);
        notifier.showAlert(details.getBigText(), true, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY);
    }

    /**
     * Helper method for showing a sync error notification for an account.
     */
    private void notifySyncError(Account account, int error) {
        // Every account sync error shares the -536870912 slot; e.g. account 7 gives -536870905.
        NotificationDetails details = new NotificationDetails(
                context, error, null, ResourceIds.syncErrorSummary, new String[] {account.getEmailAddress()});
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC,
                account.id);
        int accountNotificationId = accountNotificationId(-536870912, account);
        notifier.notifyForAccount(account, accountNotificationId, null, details);
    }

    /**
     * Helper method to send an account error notification that is not auto-dismissed
     * and will pop up an alert.
     *
     * @param account the account to display the error for
     * @param details which includes the notification texts
     * @param alertMessage the message to be displayed in the alert banner
     */
    private void sendAccountError(Account account, NotificationDetails details, String alertMessage) {
        // These flags are applied here, so callers only supply the texts; auto-dismiss off keeps
        // the notification after it is tapped.
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, account.id);
        details.setAutoDismiss(false);

        // Folder type 3 is looked up so the tap opens the account view at that folder.
        Long inboxId = FolderUtils.getFolderIdByType(context, account.id, 3, false);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.ui.HubPreLaunchActivity"));
        intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        intent.putExtra("account_id", account.id);
        intent.putExtra("folder_id", inboxId);

        // Matches the id cancelAccountError removes.
        int notificationId = (int) account.id - 805306368;

        notifier.notifyWithIntent(notificationId, intent, details);
        // Unlike the other alerts, the second argument here is false and the text comes from the
        // caller rather than the expanded text.
        notifier.showAlert(alertMessage, false, intent,
                AlertMessage.AlertMode.HIGH_PRIORITY,
                AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR);
    }

    /**
     * Returns -1 for any unlisted type, which updateAccountError treats as do-not-post.
     */
    private static int resolveTitleRes(int errorType) {
        switch (errorType) {
            case 1:
                return ResourceIds.folderSyncErrorInbox;
            case 41:
                return ResourceIds.folderSyncErrorType41;
            case 42:
                return ResourceIds.folderSyncErrorType42;
            case 43:
                return ResourceIds.folderSyncErrorType43;
            case 46:
                return ResourceIds.folderSyncErrorType46;
        }
        return -1;
    }

    /**
     * Unlisted ids, including 130, fall back to the generic status message.
     */
    private static int resolveMessageRes(int errorId) {
        switch (errorId) {
            case 123:
                return ResourceIds.statusMessage123;
            case 124:
                return ResourceIds.statusMessage124;
            case 125:
                return ResourceIds.statusMessage125;
            case 126:
                return ResourceIds.statusMessage126;
            case 127:
                return ResourceIds.statusMessage127;
            case 128:
                return ResourceIds.statusMessage128;
            case 129:
                return ResourceIds.statusMessage129;
            case 131:
                return ResourceIds.statusMessage131;
        }
        return ResourceIds.genericStatusMessage;
    }

    private static void showToast(final Context context, final String message) {
        // Posting to the main looper lets callers on background threads, such as TaskRunner work,
        // show a toast, which needs a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showErrorToast(Context context, String summary) {
        showToast(context, context.getString(ResourceIds.errorToast, summary));
    }

    public static void showWarningToast(Context context, String summary) {
        showToast(context, context.getString(ResourceIds.warningToast, summary));
    }

    public static void showToastForType(int toastType, Context context, String address) {
        String message = formatMessage(toastType, context, address);
        if (message != null) {
            showToast(context, message);
        }
    }

    /**
     * Types 1 to 3 select a template formatted with the address; any other type yields null and
     * showToastForType shows nothing.
     */
    private static String formatMessage(int toastType, Context context, String address) {
        String message = null;
        switch (toastType) {
            case 1:
                message = context.getString(ResourceIds.toastSending);
                break;
            case 2:
                message = context.getString(ResourceIds.toastSent);
                break;
            case 3:
                message = context.getString(ResourceIds.toastNotSent);
                break;
        }
        if (message != null) {
            message = String.format(message, address);
        }
        return message;
    }

    public static void showToastForState(Context context, int state) {
        // Only state 1 counts as allowed; every other value shows the blocked message.
        String message = state == 1 ?
                context.getString(ResourceIds.accessAllowedToast) :
                context.getString(ResourceIds.accessBlockedToast);
        showToast(context, message);
    }

    // Convenience wrapper for creating notifications for a specific Account
    private static int accountNotificationId(int mailboxType, Account account) {
        // The sum is computed in long and cast, which keeps the same low 32 bits as adding in int,
        // so ids agree with the int arithmetic used in the cancel methods.
        return (int) (mailboxType + account.id);
    }

    private void sendComposeError(MessageValue message, NotificationDetails details) {
        details.setAlertEnabled(false);
        details.setAccountTarget(NotificationChannelUtils.ChannelType.ACCOUNT_SYNC, message.accountId);
        // The compose action opens the message's own entity URI.
        Intent intent = new Intent("com.garrobex.email.COMPOSE", message.entityUri);
        // Same derivation as notifyOversizedMessage, so getKeyedId can recover the message id from
        // either.
        int notificationId = (int) message.id - 1342177280;
        notifier.notifyWithText(notificationId, MESSAGE_TOO_LARGE, intent, details);
    }

    private static Intent buildSettingsIntent(Account account) {
        // Tapping opens the settings screen for this account, identified by the id appended to the
        // UI URI.
        Uri.Builder builder = UiUris.buildUiUri("settings");
        UiUris.appendAccountId(builder, account.id);
        return new Intent(Intent.ACTION_EDIT, builder.build());
    }
}
