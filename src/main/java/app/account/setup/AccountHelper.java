/*
 * Static helpers that connect the app's email accounts to Android services. Account rows are read
 * from the email provider's account URI, and system accounts come from AccountManager. Every email
 * account gets a notification channel group named after its address, holding one security and one
 * sync channel. All three ids are formatted from resource strings with the account id, so
 * creation, checking and deletion have to use the same formats. deleteAccountData removes an
 * account's channels, PIM account row, notifications, scheduled sync jobs and finally its
 * uiaccount row. The remaining helpers pick a new account color, read a matching Google account's
 * sync flags, and request a sync of every account.
 */
package app.account.setup;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Pair;

import androidx.annotation.Nullable;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.notification4.AccountNotifier;
import app.resources2.ArrayResources;
import app.resources2.ResourceIds;
import app.theme.NotificationPrefs;

import attributes.AccountAttributes;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.provider.EmailProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.google.common.collect.ImmutableList;

import notifications.NotificationChannelUtils;
import notifications.PimNotifications;
import query.QueryBuilder;
import query2.Criteria;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class AccountHelper {

    /**
     * Shared zero-length array returned by getAccountsByFeature when the lookup fails, so callers
     * never receive null from it.
     */
    private static final android.accounts.Account[] EMPTY_ACCOUNTS = new android.accounts.Account[0];

    /**
     * Deletes the account's channel group, which also removes the channels inside it, and then
     * broadcasts the removal through PimNotifications. A missing NotificationManager skips both
     * steps.
     */
    private static void deleteAccountChannels(Context context, Account account) {
        // getSystemService can return null, so this logs and returns instead of throwing, and the
        // rest of the account deletion still runs.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger2.warn(BuildFlags.TAG, "Unable to delete account channels, NotificationManager instance is null");
            return;
        }

        String accountId = Long.toString(account.id);
        // The group id comes from the same resource format as in checkAccountChannels and
        // addAccountChannels, so all three resolve to the same group for a given account id.
        String groupId = context.getString(ResourceIds.accountChannelGroupId, accountId);

        Logger2.info(BuildFlags.TAG, "Deleting NotificationChannelGroup for account:%s", accountId);
        notificationManager.deleteNotificationChannelGroup(groupId);
        PimNotifications.sendAccountRemoved(context, account.id);
    }

    /**
     * Creates channels for each email account whose group id is not yet registered, using one pass
     * over the existing groups. Any exception is logged and swallowed, including the
     * RuntimeException getAllEmailAccounts throws on a null cursor.
     */
    public static void checkAccountChannels(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Logger2.warn(BuildFlags.TAG, "Unable to check account channels, NotificationManager instance is null");
                return;
            }

            List<Account> accounts = getAllEmailAccounts(context);
            List<NotificationChannelGroup> channelGroups = notificationManager.getNotificationChannelGroups();
            // Group ids are collected into a set so each account's check is a constant-time
            // lookup.
            HashSet<String> channelGroupIds = new HashSet<>();
            for (NotificationChannelGroup channelGroup : channelGroups) {
                channelGroupIds.add(channelGroup.getId());
            }

            for (Account account : accounts) {
                String accountId = Long.toString(account.id);
                String groupId = context.getString(ResourceIds.accountChannelGroupId, accountId);
                // Only the group's presence is checked. A group missing one of its channels is
                // left as it is here; addAccountChannels checks the channels themselves.
                if (channelGroupIds.contains(groupId)) {
                    continue;
                }

                String email = account.getEmailAddress();
                String securityChannelId = context.getString(ResourceIds.securityChannelId, accountId);
                String syncChannelId = context.getString(ResourceIds.syncChannelId, accountId);
                createAccountChannels(context, notificationManager, accountId, email, groupId, securityChannelId, syncChannelId);
            }
        } catch (Exception e) {
            Logger2.exception(Logger2.DEFAULT_TAG, e, "Unable to check account channels: " + e.getMessage());
        }
    }

    /**
     * The group is created first and named with the account's email address, so both channels can
     * then be placed in it by groupId. The security channel and the sync channel differ only in
     * their resource strings and ChannelType.
     */
    private static void createAccountChannels(Context context, NotificationManager notificationManager, String accountId, String email,
            String groupId, String securityChannelId, String syncChannelId) {

        Logger2.info(BuildFlags.TAG, "Creating NotificationChannelGroup for account:%s", accountId);
        NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, email);
        notificationManager.createNotificationChannelGroup(channelGroup);

        String channelName = context.getString(ResourceIds.securityChannelName);
        String channelDesc = context.getString(ResourceIds.securityChannelDescription);
        NotificationChannelUtils.ChannelType type = NotificationChannelUtils.ChannelType.ACCOUNT_SECURITY;
        NotificationChannelUtils.createChannel(notificationManager, type, securityChannelId, channelName, channelDesc, groupId);

        channelName = context.getString(ResourceIds.syncChannelName);
        channelDesc = context.getString(ResourceIds.syncChannelDescription);
        type = NotificationChannelUtils.ChannelType.ACCOUNT_SYNC;
        NotificationChannelUtils.createChannel(notificationManager, type, syncChannelId, channelName, channelDesc, groupId);
    }

    /**
     * Recreates the group and both channels unless both channel ids already resolve to existing
     * channels. If either one is missing, the whole set is created again.
     */
    public static void addAccountChannels(Context context, Account account) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger2.warn(BuildFlags.TAG, "Unable to add account channels, NotificationManager instance is null");
            return;
        }

        String accountId = Long.toString(account.id);
        String securityChannelId = context.getString(ResourceIds.securityChannelId, accountId);
        String syncChannelId = context.getString(ResourceIds.syncChannelId, accountId);

        NotificationChannel channel1 = notificationManager.getNotificationChannel(securityChannelId);
        // The sync channel is only looked up when the security channel exists, because a missing
        // security channel already forces recreation.
        NotificationChannel channel2 = channel1 != null ? notificationManager.getNotificationChannel(syncChannelId) : null;
        if (channel1 != null && channel2 != null) {
            return;
        }

        String groupId = context.getString(ResourceIds.accountChannelGroupId, accountId);
        String email = account.getEmailAddress();
        createAccountChannels(context, notificationManager, accountId, email, groupId, securityChannelId, syncChannelId);
    }

    /**
     * Starts removal with no callback or handler and clears the account's scheduled jobs while it
     * runs. It then blocks in getResult until removal ends, so it has to be called off the main
     * thread.
     */
    public static void removeAccount(Context context, android.accounts.Account account) {

        AccountManagerFuture<Bundle> future = AccountManager.get(context).removeAccount(account, null, null, null);

        // Remove the scheduled jobs for the account as well
        DozeAccountSyncHelper.removeAccountJobs(new android.accounts.Account(account.name, account.type), context);
        // Failures from getResult are only logged, and the caller gets no sign that removal
        // failed.
        if (future != null) {
            try {
                future.getResult();
            } catch (IOException | OperationCanceledException | AuthenticatorException e) {
                Logger2.warn(BuildFlags.TAG, e.toString());
            }
        }
    }

    /**
     * Returns at once for a null account. An id of -1 skips shortcut, channel, notification, job
     * and uiaccount cleanup, leaving only the PIM row deletion that pimAccountId allows.
     */
    public static void deleteAccountData(
            Context context, Account account, @Nullable EmailServiceUtils.EmailServiceInfo info, boolean updateSearchShortcut) {

        if (account == null) {
            return;
        }

        final boolean removeNotifications = (account.id != -1L);
        if (removeNotifications) {
            AccountSetupUtils.updateAccountShortcut(context, account, updateSearchShortcut);
            deleteAccountChannels(context, account);
        }

        // The receive HostAuth is loaded only to be logged.
        HostAuth ha = account.getHostAuthRecv(context);
        Logger2.warn(BuildFlags.TAG, "deleted account with hostAuth " + ha);

        // A pimAccountId of -1 means there is no PIM accounts row, so nothing is deleted from that
        // provider.
        if (account.pimAccountId != -1L) {
            Logger2.warn(BuildFlags.TAG, "Deleteing from %d PIM AccountProvider", account.pimAccountId);
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account.pimAccountId);
            context.getContentResolver().delete(uri, null, null);
        }

        if (removeNotifications) {
            AccountNotifier.getInstance(context).cancelAllForAccount(account.id);

            // A caller-supplied info saves the lookup. Without either one, the scheduled jobs are
            // left in place.
            EmailServiceUtils.EmailServiceInfo serviceInfo =
                    info != null ? info : EmailServiceUtils.getServiceInfoForAccount(context, account.id);

            if (serviceInfo != null) {
                // Jobs are keyed by an Android account made from the email address and the
                // service's account type, matching how syncAllAccounts builds the account it
                // syncs.
                DozeAccountSyncHelper.removeAccountJobs(new android.accounts.Account(account.emailAddress, serviceInfo.accountType) , context);
            }

            // The uiaccount row is deleted last, after the notifications and jobs that refer to
            // this account id are cleared.
            Uri uri = EmailProvider.accountUri("uiaccount", account.id);
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Same as the four-argument form, with the service info always looked up from the account id.
     */
    public static void deleteAccountData(final Context context, final Account account, boolean updateSearchShortcut) {
        deleteAccountData(context, account, null, updateSearchShortcut);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Account getAccountByHostAuthKey(Context context, long hostAuthId) {
        Cursor c = context.getContentResolver().query(
                Account.accountUri,
                Account.accountProjection,
                "hostAuthKeyRecv=?",
                new String[] { String.valueOf(hostAuthId) },
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    Account account = new Account();
                    account.restoreFromCursor(c);
                    return account;
                }
            } finally {
                c.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
        }

        return null;
    }

    /**
     * Each email account whose notification setting is not kept yet (set up before it was) gets
     * the setup's default.
     */
    public static void ensureAccountPrefs(Context context) {
        // A null provider cursor makes getAllEmailAccounts throw, and that exception reaches the
        // caller here.
        for (Account account : getAllEmailAccounts(context)) {
            new NotificationPrefs(context, account.getEmailAddress()).ensureNotificationsSetting();
        }
    }

    /**
     * Lists the system accounts whose type is the app's account type from resources, as an
     * immutable list that is empty when there are none.
     */
    public static List<android.accounts.Account> getSystemAccounts(Context context) {

        AccountManager accountManager = AccountManager.get(context);
        String authType = context.getString(ResourceIds.accountType);
        ImmutableList.Builder<android.accounts.Account> accounts = ImmutableList.builder();
        accounts.addAll(Arrays.asList(accountManager.getAccountsByType(authType)));

        return accounts.build();
    }

    /**
     * Reads every account row with no filter into an immutable list. No rows gives an empty list,
     * but a null cursor throws a RuntimeException instead of returning empty.
     */
    public static List<Account> getAllEmailAccounts(Context context) {
        Cursor c = context.getContentResolver().query(
                Account.accountUri,
                Account.accountProjection,
                null, null, null);

        if (c == null) {
            Logger2.error(BuildFlags.TAG, "getAllEmailProviderAccounts cursor null.");
            throw new RuntimeException("Couldn't get email accounts.");
        }

        ImmutableList.Builder<Account> accounts = ImmutableList.builder();
        try {
            // moveToFirst guards the do-while, so an empty cursor adds nothing and each row is
            // read exactly once.
            if (c.moveToFirst()) {
                do {
                    Account account = new Account();
                    account.restoreFromCursor(c);
                    accounts.add(account);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return accounts.build();
    }

    @Nullable
    public static android.accounts.Account findAccountByName(Context context, String name) {
        AccountManager accountManager = AccountManager.get(context);
        for (android.accounts.Account account : accountManager.getAccountsByType(context.getString(ResourceIds.accountType))) {
            if (account.name.equalsIgnoreCase(name)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Returns the stored subtype user data, or null when the account is null or has no such value.
     */
    public static String getAccountSubtype(Context context, android.accounts.Account account) {
        String accountSubtype = null;

        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            accountSubtype = manager.getUserData(account, "bb_account_subtype");
        }

        return accountSubtype;
    }

    /**
     * Blocks until AccountManager answers for the fixed account type and the single given feature.
     * Any exception is logged and turned into the shared empty array.
     */
    public static android.accounts.Account[] getAccountsByFeature(Context context, String featureFilter) {
        AccountManager am = AccountManager.get(context);
        AccountManagerFuture<android.accounts.Account[]> accountTask = am.getAccountsByTypeAndFeatures(
                "com.garrobex.email.unified",
                new String[] { featureFilter },
                null, null);

        android.accounts.Account[] accounts = EMPTY_ACCOUNTS;
        try {
            accounts = accountTask.getResult();
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, "There was an exception retrieving the account list: " + e.getMessage());
        }

        return accounts;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Account getAccountByEmail(Context context, String emailAddress) {
        Cursor c = context.getContentResolver().query(
                Account.accountUri,
                Account.accountProjection,
                "emailAddress = ?",
                new String[] { emailAddress },
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    Account account = new Account();
                    account.restoreFromCursor(c);
                    return account;
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Counts PIM accounts per color, leaving out null and 0, with column 0 as the color and column
     * 1 as its count. The cursor, possibly null, is handed on, and pickAccountColor closes it.
     */
    public static Integer getNextAccountColor(Context context) {
        QueryBuilder builder = new QueryBuilder();
        builder.setProjection(new String[] { "color", "Count(*)" })
                .setUri(AccountsContract.CONTENT_URI)
                .addWhere(Criteria.isNotNull("color"))
                .addWhere(Criteria.notEqual("color", 0))
                .groupBy("color");
        ContentQuery query = builder.build();

        Cursor cursor = context.getContentResolver().query(query.getUri(), query.getProjection(),
                query.getSelection(), query.getSelectionArgs(), query.getSortOrder());

        return pickAccountColor(context, cursor);
    }

    /**
     * Picks an account color from the configured color list. The cursor holds each color in use together with the
     * number of accounts using it. Every unused color gets the distance (in list positions) to the nearest used color,
     * and the color farthest from any used color is returned.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Integer pickAccountColor(Context context, Cursor c) {
        // The approved colors in resource order; the list positions are what the distance
        // calculation below measures.
        List<Integer> colors = Ints.asList(context.getResources().getIntArray(ArrayResources.color_choices));
        // Without a cursor, a random approved color is returned. If the list is empty, a fixed
        // fallback value is returned instead.
        if (c == null) {
            Logger2.warn(BuildFlags.TAG, "null color cursor provided, returning random color");
            if (colors.size() > 0) {
                Random generator = new Random(System.currentTimeMillis());
                return colors.get(generator.nextInt(colors.size()));
            }

            Logger2.warn(BuildFlags.TAG, "no colors found, returning sky blue");
            return -13662481;
        }

        // Each entry pairs a color's position in the approved list with the number of accounts
        // using it.
        ArrayList<Pair<Integer, Integer>> usedColors = new ArrayList<>();
        // Starts at the largest int, so it ends as the smallest count of any approved color.
        int minCount = Integer.MAX_VALUE;
        try {
            while (c.moveToNext()) {
                // Reads columns by position, so this relies on getNextAccountColor's projection
                // order of color first and count second.
                Integer color = c.getInt(0);

                // the color must be in the approved list of color
                if (!colors.contains(color)) {
                    continue;
                }

                // determine how many accounts have this color
                Integer count = c.getInt(1);
                // The minimum is taken only over approved colors, because unlisted ones were
                // skipped above.
                if (count < minCount) {
                    minCount = count;
                }

                usedColors.add(new Pair<>(colors.indexOf(color), count));
            }
        } finally {
            c.close();
        }

        Logger2.debug(BuildFlags.TAG, "%d accounts different color used.", usedColors.size());
        // When every approved color is in use, the least-used ones are dropped so they become
        // candidates again. For example, counts A=2, B=1, C=1 leave only A as used. If all counts
        // tie, every entry is dropped.
        if (usedColors.size() == colors.size()) {
            Iterator<Pair<Integer, Integer>> iterator = usedColors.iterator();
            while (iterator.hasNext()) {
                Pair<Integer, Integer> pair = iterator.next();
                if (pair.second == minCount) {
                    iterator.remove();
                }
            }
        }

        // Either no approved color is in use or all of them tied, so any color is as good as
        // another and one is picked at random.
        if (usedColors.size() == 0) {
            Random generator = new Random(System.currentTimeMillis());
            return colors.get(generator.nextInt(colors.size()));
        }

        // find out the group most far away from the used group.
        int size = colors.size();
        // After this loop, points[j] is the list distance from j to the nearest used position,
        // with no wrap-around.
        int[] points = new int[size];
        for (int i = 0; i < usedColors.size(); i++) {
            int index = usedColors.get(i).first;
            for (int j = 0; j < size; j++) {
                int point;
                if (j < index) {
                    point = index - j;
                } else if (j > index) {
                    point = j - index;
                } else {  // j == index
                    point = 0;
                }

                // Zero doubles as "not set yet", so a used slot can pick up a larger distance from
                // another used color; the reset below clears that.
                if (points[j] == 0 || points[j] > point) {
                    points[j] = point;
                }
            }
        }

        // Remove all the color in use.
        for (int i = 0; i < usedColors.size(); i++) {
            // Used positions are forced to 0 so they can never be chosen. For example, with six
            // colors and only position 0 used, points becomes [0,1,2,3,4,5].
            points[usedColors.get(i).first] = 0;
        }

        // Find the largest number (but not used group so it's not 0) which mean the next group will be the most far way from any used group.
        int index = 0;
        int point = points[index];
        // The strict comparison keeps the lowest index on ties. In the example above, position 5,
        // at distance 5, wins.
        for (int i = 1; i < size; i++) {
            if (points[i] > point) {
                point = points[i];
                index = i;
            }
        }

        return colors.get(index);
    }

    /**
     * An account counts as shared when more than one attribute row has its pimAccountId as
     * account_key. A pimAccountId of -1 or a null cursor gives false, and try-with-resources
     * closes the cursor.
     */
    public static boolean isAccountShared(Context context, Account account) {
        if (account.pimAccountId != -1L) {
            String[] columns = { "_id" };
            String[] selectionArgs = { account.pimAccountId + "" };

            try (Cursor cursor = context.getContentResolver().query(
                    AttributeContract.attributeUri,
                    columns,
                    "(account_key = ?)",
                    selectionArgs,
                    null)) {

                if (cursor != null && cursor.getCount() > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isGmailAddress(String emailAddress) {
        if (emailAddress == null) {
            return false;
        }

        String[] emailTokens = emailAddress.split("@");
        if (emailTokens.length < 2) {
            return false;
        }

        String emailDomain = emailTokens[1].trim().toLowerCase();
        return "gmail.com".equals(emailDomain);
    }

    /**
     * Only creates the attribute when it is missing, storing 1 or 0. An existing value is logged
     * and left unchanged even when it differs from useMultiFolders.
     */
    public static void setMultiFolderMessages(Context context, long accountKey, boolean useMultiFolders) {
        AccountAttributeValue value = AccountAttributes.getInstance(context)
                .getAttributes("Message", accountKey).get("MultiFolderMessages");
        if (value == null) {
            value = new AccountAttributeValue();
            value.accountKey = accountKey;
            value.pimType = "Message";
            value.name = "MultiFolderMessages";
            value.valueType = 1;
            value.setValue(useMultiFolders ? 1 : 0);
            // A null result from insert is treated as failure and only logged.
            if (value.insert(context) != null) {
                Logger2.info(BuildFlags.TAG, "Updated multi-folder message attribute for account " + accountKey);
            } else {
                Logger2.warn(BuildFlags.TAG, "Problem updating multi-folder message attribute for account " + accountKey);
            }
        } else {
            Logger2.info(BuildFlags.TAG, "Multi-folder message attribute already exists for account " + accountKey + " (value = " + value.getValue() + ")");
        }
    }

    /**
     * Checks to see if Calendar and Contact Sync have been enabled for this Google Account.
     */
    public static class SyncSettings {

        /**
         * Both flags stay false unless getIsSyncable reports a positive value. Zero means not
         * syncable and negative means unknown, and both count as disabled.
         */
        public boolean calendarSyncEnabled = false;
        public boolean contactsSyncEnabled = false;

        /**
         * Returns null, not a settings object with both flags false, when no Google account
         * matches the email, so callers must check for null.
         */
        public static SyncSettings loadSyncSettings(String email, Context context) {
            SyncSettings settings = null;
            android.accounts.Account googleAccount = SyncSettings.findGoogleAccount(email, context);
            if (googleAccount != null) {
                settings = new SyncSettings();
                // Account sync is enabled if the sync setting is > 0
                int value = ContentResolver.getIsSyncable(googleAccount, CalendarContract.AUTHORITY);
                if (value > 0) {
                    settings.calendarSyncEnabled = true;
                }

                value = ContentResolver.getIsSyncable(googleAccount, ContactsContract.AUTHORITY);
                if (value > 0) {
                    settings.contactsSyncEnabled = true;
                }
            }

            return settings;
        }

        @Nullable
        public static android.accounts.Account findGoogleAccount(String email, Context context) {
            AccountManager accountManager = AccountManager.get(context);
            for (android.accounts.Account account : accountManager.getAccountsByType("com.google")) {
                if (email.equalsIgnoreCase(account.name)) {
                    return account;
                }
            }
            return null;
        }
    }

    /**
     * Requests a sync of every email account.
     */
    public static void syncAllAccounts(Context context) {
        // The whole loop sits inside one try, so an exception for one account stops the requests
        // for every account after it.
        try {
            List<Account> accounts = getAllEmailAccounts(context);
            for (Account account : accounts) {
                Logger2.info(BuildFlags.TAG, "Starting account %d", account.id);
                Bundle bundle = new Bundle();
                // Accounts without service info are skipped, because the Android account type
                // needed for the sync request comes from that info.
                EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, account.id);
                if (info != null) {
                    android.accounts.Account aa = account.toAndroidAccount(info.accountType);
                    // Each request gets a fresh, empty Bundle, so no sync extras are passed.
                    DozeAccountSyncHelper.requestSync(aa, MessageContract.AUTHORITY, bundle, MessageStore.getSyncComponentName(MessageContract.AUTHORITY), context);
                } else {
                    Logger2.warn(BuildFlags.TAG, "Unable to retrieve EmailServiceInfo for account %d - skipping", account.id);
                }
            }
        } catch (Exception ex) {
            Logger2.exception(Logger2.DEFAULT_TAG, ex, "Unable to start a sync of all accounts due to exception: " + ex.getMessage());
        }
    }
}
